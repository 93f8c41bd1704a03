/*
 * Ties a java.util.TimerTask to a Scheduler. setScheduler creates a daemon Timer and schedules
 * this task at a fixed rate or with a fixed delay. Each run records the next time and passes
 * execute to the scheduler's executor, logging any failure.
 */
package org.hw.sml.support.time;

import java.util.Date;
import java.util.Timer;

import org.hw.sml.support.LoggerHelper;

/**
 * scheduled by a Scheduler: from its first time, every delay seconds
 */
public abstract class TimerTask extends java.util.TimerTask {
	private Scheduler scheduler;

	public abstract void execute();

	/**
	 * Call once per task, since a Timer rejects a task that is already scheduled.
	 */
	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
		Timer timer = new Timer(true);
		scheduler.setTimer(timer);
		long period = scheduler.getDelay() * 1000;
		if (scheduler.isFixedRate())
			timer.scheduleAtFixedRate(this, scheduler.getFirstTime(), period);
		else
			timer.schedule(this, scheduler.getFirstTime(), period);
	}

	@Override
	public void run() {
		// Next time is the scheduled time plus delay: 12:00:00 with a delay of 60 gives 12:01:00.
		scheduler.setNextTime(new Date(scheduledExecutionTime() + scheduler.getDelay() * 1000));
		scheduler.getExecutor().execute(new Runnable() {
			public void run() {
				try {
					execute();
				} catch (Throwable e) {
					LoggerHelper.getLogger().error(TimerTask.this.getClass(), "task error [" + e + "]");
				}
			}
		});
	}
}
