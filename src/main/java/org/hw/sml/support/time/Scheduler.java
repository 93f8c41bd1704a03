/*
 * Plugin holding a TimerTask, a Timer, a single-thread scheduled executor and timing settings.
 * When no firstTime was set, init aligns one to the clock according to delay, then hands this
 * scheduler to the task. init does nothing when no task is set. cancel only shuts the executor
 * down, while destroy also cancels the timer, so setTimer must have been called before destroy.
 */
package org.hw.sml.support.time;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.hw.sml.plugin.Plugin;
import org.hw.sml.tools.DateTools;

public class Scheduler implements Plugin {

	private TimerTask task;
	
	/**
	 * init compares this with 60: smaller values choose alignment on seconds, larger ones
	 * alignment on minutes.
	 */
	private long delay = 1;

	private Timer timer;

	private Date firstTime;
	
	private Date nextTime;

	private boolean fixedRate = false;
	
	/**
	 * Created with the instance. cancel shuts it down, and destroy cancels timer and shuts it down.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	public void cancel() {
		executor.shutdown();
	}

	public void init() {
		//truncate 时间  2，5，10，20，30 可以不用指定开始时间
		Date date = new Date((System.currentTimeMillis()/1000)*1000);

		if(task == null) return;
		if(this.firstTime == null) {
			// The current time with milliseconds dropped is the base. Delays 2, 5, 10, 20 and 30
			// round the second down to their multiple, e.g. delay 5 at 12:00:37 gives 37 - 37%5 =
			// 35, so 12:00:35. Any other delay under 60 keeps the current second.
			if(this.getDelay()<60) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				if(this.getDelay() == 2) {
					cal.set(Calendar.SECOND, (cal.get(Calendar.SECOND) - (cal.get(Calendar.SECOND)%2)));
					date = cal.getTime();
				} else if(this.getDelay() == 5) {
					cal.set(Calendar.SECOND, (cal.get(Calendar.SECOND) - (cal.get(Calendar.SECOND)%5)));
					date = cal.getTime();
				} else if(this.getDelay() == 10) {
					cal.set(Calendar.SECOND, (cal.get(Calendar.SECOND) - (cal.get(Calendar.SECOND)%10)));
					date = cal.getTime();
				} else if(this.getDelay() == 20) {
					cal.set(Calendar.SECOND, (cal.get(Calendar.SECOND) - (cal.get(Calendar.SECOND)%20)));
					date = cal.getTime();
				} else if(this.getDelay() == 30) {
					cal.set(Calendar.SECOND, (cal.get(Calendar.SECOND) - (cal.get(Calendar.SECOND)%30)));
					date = cal.getTime();
				}

				this.firstTime = date;
			} else {
				// Adds one minute and truncates at Calendar.MINUTE, so 12:00:37 gives 12:01:00.
				this.firstTime = DateTools.trunc(DateTools.addMinutes(date, 1), Calendar.MINUTE);
			}
		}
		task.setScheduler(this);
	}

	public void destroy() {
		timer.cancel();
		executor.shutdown();
	}

	public TimerTask getTask() {
		return task;
	}

	public void setTask(TimerTask task) {
		this.task = task;
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public Timer getTimer() {
		return timer;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	public Date getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(Date firstTime) {
		this.firstTime = firstTime;
	}

	public boolean isFixedRate() {
		return fixedRate;
	}

	public void setFixedRate(boolean fixedRate) {
		this.fixedRate = fixedRate;
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public Date getNextTime() {
		return nextTime;
	}

	public void setNextTime(Date nextTime) {
		this.nextTime = nextTime;
	}
}
