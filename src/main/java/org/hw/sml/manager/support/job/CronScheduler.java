/*
 * Turns configured URL strings into cron jobs and feeds them to the inherited scheduler queue,
 * whose task is annotated to run every minute. A URL's host picks the job class (a registered
 * alias or a class name), its path becomes the job name, its password part the cron expression,
 * and its query parameters are copied onto the job's properties.
 */
package org.hw.sml.manager.support.job;

import java.util.List;
import java.util.Map;

import org.hw.sml.manager.support.job.impl.HttpJob;
import org.hw.sml.net.job.FsDelJob;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.queue.scheduler.SchedulerManagedQueue;
import org.hw.sml.support.time.annotation.Scheduler;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

public class CronScheduler extends SchedulerManagedQueue{
	/**
	 * Static alias table shared by all instances; a name not registered here is used directly as a
	 * class name.
	 */
	private static Map<String, String> jobMapper = MapUtils.newHashMap();
	static{
		CronScheduler.regester("httpJob", HttpJob.class.getName());
		CronScheduler.regester("fileDelJob", FsDelJob.class.getName());
	}
	private List<String> ss = MapUtils.newArrayList();
	@Override
	public void init() {
		super.setSkipQueueCaseInExecute(true);
		// Every configured URL becomes a task before the inherited init runs.
		for(String s : ss){
			scheduler(s);
		}
		super.init();
	}
	@Override
	@Scheduler(Scheduler.min1)
	public void task() {
		super.task();
	}
	public static void regester(String name,String classpath){
		jobMapper.put(name, classpath);
	}
	public static String getClasspath(String name){
		return jobMapper.get(name)==null?name:jobMapper.get(name);
	}
	public void scheduler(String url){
		try {
			Urls urls = Urls.newUrls(url);
			CronJob cronJob = (CronJob) ClassUtil.newInstance(getClasspath(urls.getHost()));
			cronJob.setName(urls.getPath());
			cronJob.setCron(urls.getPassword());
			ClassUtil.mapToBean(urls.getParams(), cronJob);
			super.addTask(cronJob);
		} catch (Exception e) {
			LoggerHelper.getLogger().error(getClass(),"url["+url+"] error");
		}
	}
}
