/*
 * Cron scheduler on top of the cluster queue: jobs are kept by name in a map, and each task() call
 * queues every enabled job whose cron matches the current time through the cluster-aware add.
 * SJobMng works on the same map to list jobs, toggle them, run one at once, and reset monitors or
 * stats. init sets skip-queue mode and the job manager before calling the parent init.
 */
package org.hw.sml.support.queue.scheduler;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hw.sml.support.queue.ManagedQuene;
import org.hw.sml.support.queue.cluster.ClusterManagedQueue;
import org.hw.sml.support.time.CronExpression;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;

public class SchedulerManagedQueue extends ClusterManagedQueue {

	public void init() {
		super.setSkipQueueCaseInExecute(true);
		super.setJobMng(new SJobMng());
		super.init();

	}

	private Map<String, SJob> sjobs = MapUtils.newConcurrentHashMap();

	public void addTask(SJob sjob) {
		// A job with the same name replaces the earlier one.
		sjobs.put(sjob.getName(), sjob);
	}

	/**
	 * 只能查看
	 */
	public Map<String,SJob> getSjobsView(){
		// Read-only view of the live map, so later additions and removals show through.
		return Collections.unmodifiableMap(sjobs);
	}

	public void removeTask(String name) {
		sjobs.remove(name);
	}

	/**
	 * 清空并重新加载全部任务
	 * 
	 * @param sjobList
	 */
	public void reflushTasks(List<SJob> sjobList) {
		// Between this clear and the loop, a concurrent task() call sees no jobs.
		sjobs.clear();
		for (SJob sjob : sjobList) {
			addTask(sjob);
		}
	}

	/**
	 * 将cron表达式与当前时间匹配的已启用任务加入队列
	 */
	public void task() {
		Date date = DateTools.date();
		for (Map.Entry<String, SJob> entry : sjobs.entrySet()) {
			SJob sjob = entry.getValue();
			// The cron string is parsed again on every call for every enabled job; super.add is
			// ClusterManagedQueue.add, so cluster jobs still need the coordinator's grant.
			if (sjob.isEnabled() && new CronExpression(sjob.getCron()).valid(date)) {
				super.add(sjob.toTask());
			}
		}
	}

	public class SJobMng implements ManagedQuene.JobMng {
		@Override
		public List<ManagedQuene.TaskMap> getJobInfo() {
			List<ManagedQuene.TaskMap> result = MapUtils.newArrayList();
			ManagedQuene.TaskMap taskMap = null;
			for (Map.Entry<String, SJob> entry : sjobs.entrySet()) {
				SJob sjob = entry.getValue();
				taskMap = new ManagedQuene.TaskMap();
				taskMap.setElp(sjob.getCron());
				taskMap.setId(sjob.getName());
				taskMap.setStatus(sjob.isEnabled());
				taskMap.setDescr(sjob.getDescr());
				result.add(taskMap);
			}
			return result;
		}

		@Override
		public boolean changeStatus(String id) {
			// An unknown id is ignored, yet the call still returns true.
			SJob sjob = sjobs.get(id);
			if (sjob != null) {
				sjob.setEnabled(!sjob.isEnabled());
			}
			return true;
		}

		@Override
		public boolean doItNow(String id) {
			SJob sjob = sjobs.get(id);
			if (sjob != null) {
				// Runs the job regardless of its enabled flag or cron, still through the cluster
				// check.
				SchedulerManagedQueue.this.add(sjob.toTask());
			}
			return true;
		}

		@Override
		public Object execute(String cmd) {
			// cmd must be non-null, since equals is called on it.
			if(cmd.equals("flush monitor")){
				Map<String, ManagedQuene.Monitor> monitors = showMonitors();
				for (Map.Entry<String, ManagedQuene.Monitor> entry : monitors.entrySet()) {
					entry.getValue().flush();
				}
				monitors.clear();
			    return "已重置监控服务!";
			}
			else if(cmd.equals("flush stats")){
			     // Falls through to return false, as unknown commands do, while flush monitor
			     // returns a message.
			     showStats().clear();
			}
			return false;
		}
	}
}
