/*
 * Records a queued task's run statistics in one Redis hash, whose key setTaskId builds from
 * PREKEY, the name with dashes turned to colons, and the task id. start stores the run's start
 * time, and end derives the cost from it; error only updates the counters. setTaskId must
 * therefore come first, and start must come before end. Missing numeric fields read as 0. The
 * RedisTemplate is fetched from BeanHelper on first use.
 */
package org.hw.sml.redis.task;

import java.util.Date;

import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.queue.ManagedQuene;

public class RedisMonitor implements ManagedQuene.Monitor {
	public static String PREKEY = "mq:task:monitor:";
	private String key;
	private String taskId;
	RedisTemplate rt;
	@Override
	public void start() {
		rt().hset(key, "lastExecuteTime", new Date());
	}

	@Override
	public void end() {
		// Cost is the whole seconds elapsed since the time start() stored.
		int cost = (int) (System.currentTimeMillis() - getLastExecuteTime().getTime()) / 1000;
		rt().hset(key, "times", getTimes() + 1);
		rt().hset(key, "cost", cost);
		// The null check makes the first run set mincost outright, since get would otherwise
		// report 0 and hold the minimum there.
		rt().hset(key, "mincost", rt().hget(key, "mincost") == null ? cost : Math.min(getMincost(), cost));
		// Each run carries half the weight: avgcost 10 and cost 20 give 15. The first run's cost is
		// the first average.
		rt().hset(key, "avgcost", rt().hget(key, "avgcost") == null ? cost : (getAvgcost() + cost)/2);
		// No null check is needed here because an absent field reads as 0, which the first cost
		// replaces.
		rt().hset(key, "maxcost", Math.max(getMaxcost(), cost));
	}

	@Override
	public void error(String errorInfo) {
		rt().hset(key, "lastErrorInfo", errorInfo);
		// Failed runs also count toward times but leave the cost fields unchanged.
		rt().hset(key, "times", getTimes() + 1);
		rt().hset(key, "lastErrorTime", new Date());
		rt().hset(key, "errorTimes", getErrorTimes() + 1);
	}

	@Override
	public String getTaskId() {
		return taskId;
	}

	@Override
	public int getTimes() {
		return get("times");
	}

	/**
	 * Casts the stored field to Integer; an absent field reads as 0.
	 */
	private int get(String hkey) {
		Integer integer = (Integer) rt().hget(key, hkey);
		return integer == null ? 0 : integer;
	}

	@Override
	public int getCost() {
		return get("cost");
	}

	@Override
	public int getMincost() {
		return get("mincost");
	}

	@Override
	public int getMaxcost() {
		return get("maxcost");
	}

	@Override
	public int getAvgcost() {
		return get("avgcost");
	}

	@Override
	public Date getLastExecuteTime() {
		return (Date) rt().hget(key, "lastExecuteTime");
	}

	@Override
	public int getErrorTimes() {
		return get("errorTimes");
	}

	@Override
	public Date getLastErrorTime() {
		return (Date) rt().hget(key, "lastErrorTime");
	}

	@Override
	public String getLastErrorInfo() {
		return (String) rt().hget(key, "lastErrorInfo");
	}
	
	public RedisTemplate rt() {
		if(rt == null) {
			rt = BeanHelper.getBean(RedisTemplate.class);
		}
		return rt;
	}

	@Override
	public void setTaskId(String name, String taskId) {
		this.taskId = taskId;
		// For example, name "a-b" and id "7" give the key "mq:task:monitor:a:b:7".
		this.key = PREKEY + name.replace("-", ":") + ":"+taskId;
	}

	@Override
	public void flush() {
		// Deletes the whole hash, so every statistic, including times and errorTimes, starts again
		// from zero.
		rt().del(key);
	}
}
