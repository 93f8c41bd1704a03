/*
 * Exercises the queue types. ManagedQuene runs serial tasks in order on one consumer thread and
 * other tasks on a pool, and has a rule for skipping tasks that are still queued. DelayManageQueue
 * runs tasks at a later time. ClusterManagedQueue asks a Coordinator bean from BeanHelper before
 * running a task. SchedulerManagedQueue is driven through its JobMng commands. Tasks write
 * "name@thread" into the shared log, so thread names show where and in what order they ran. Every
 * queue is configured, then init() is called before add, and destroy() is called at the end.
 */
package org.hw.sml.support.queue;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.queue.cluster.ClusterManagedQueue;
import org.hw.sml.support.queue.cluster.ClusterTask;
import org.hw.sml.support.queue.cluster.Coordinator;
import org.hw.sml.support.queue.delay.DelayManageQueue;
import org.hw.sml.support.queue.delay.DelayTask;
import org.hw.sml.support.queue.scheduler.SJob;
import org.hw.sml.support.queue.scheduler.SchedulerManagedQueue;
import org.junit.Test;

public class QueueTest {
	/**
	 * Worker threads append while the test thread reads, hence a copy-on-write list; each test
	 * clears it first.
	 */
	static List<String> log = new CopyOnWriteArrayList<String>();

	/** counts runs in memory */
	public static class CountingMonitor implements ManagedQuene.Monitor {
		String taskId;
		int times, errors;
		String lastError;

		public void setTaskId(String name, String taskId) {
			// The id combines queue name and task id, e.g. "mq" and "fail1" give "mq/fail1".
			this.taskId = name + "/" + taskId;
		}

		public String getTaskId() {
			return taskId;
		}

		public void start() {
		}

		public void end() {
			times++;
		}

		/**
		 * A failed run also counts toward times, so getTimes covers successes and errors alike.
		 */
		public void error(String errorInfo) {
			times++;
			errors++;
			lastError = errorInfo;
		}

		public int getTimes() {
			return times;
		}

		public int getCost() {
			return 0;
		}

		public int getMincost() {
			return 0;
		}

		public int getMaxcost() {
			return 0;
		}

		public int getAvgcost() {
			return 0;
		}

		public Date getLastExecuteTime() {
			return null;
		}

		public int getErrorTimes() {
			return errors;
		}

		public Date getLastErrorTime() {
			return null;
		}

		public String getLastErrorInfo() {
			return lastError;
		}

		public void flush() {
			log.add("flush " + taskId);
		}
	}

	/**
	 * Tasks sleep before logging so the test can control timing. Names starting with "fail" throw
	 * after counting down, so the latch is still reached while the error goes to the monitor.
	 */
	static class Named implements Task, Serial {
		final String name;
		final boolean serial;
		final CountDownLatch done;
		final long sleep;

		Named(String name, boolean serial, CountDownLatch done, long sleep) {
			this.name = name;
			this.serial = serial;
			this.done = done;
			this.sleep = sleep;
		}

		public boolean serial() {
			return serial;
		}

		public void execute() throws Exception {
			Thread.sleep(sleep);
			log.add(name + "@" + Thread.currentThread().getName());
			done.countDown();
			if (name.startsWith("fail"))
				throw new IllegalStateException("bad " + name);
		}

		/**
		 * The name is the key under which showMonitors returns this task's monitor.
		 */
		public String toString() {
			return name;
		}
	}

	@Test
	public void runsSerialTasksInOrderAndOthersOnThePool() throws Exception {
		log.clear();
		ManagedQuene<Task> q = new ManagedQuene<Task>();
		q.setManageName("mq");
		q.setThreadSize(2);
		q.setMonitorClass(CountingMonitor.class);
		q.init();
		CountDownLatch done = new CountDownLatch(5);
		q.add(new Named("s1", true, done, 50));
		q.add(new Named("s2", true, done, 0));
		q.add(new Named("fail1", false, done, 0));
		q.add(new Named("p1", false, done, 0));
		q.add(new Named("s3", true, done, 0));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		// s1 sleeps 50 ms yet is still logged first, so serial tasks run in order on one thread
		// named after the manage name, "mq-consumer".
		assertEquals("s1@mq-consumer", log.get(0));
		assertTrue(log.indexOf("s2@mq-consumer") < log.indexOf("s3@mq-consumer"));
		// p1 is not serial, so it runs on a pool thread instead of the consumer.
		assertFalse(log.toString().contains("p1@mq-consumer"));
		CountingMonitor failed = (CountingMonitor) q.showMonitors().get("fail1");
		assertEquals("mq/fail1", failed.getTaskId());
		assertEquals("bad fail1", failed.getLastErrorInfo());
		assertEquals(1, ((CountingMonitor) q.showMonitors().get("p1")).getTimes());
		// The skip option is off here, so no queued-task stats are kept.
		assertTrue(q.showStats().isEmpty());
		q.destroy();
		// After destroy, an added task is never executed.
		q.add(new Named("after", true, done, 0));
		Thread.sleep(100);
		assertFalse(log.toString().contains("after"));
	}

	@Test
	public void skipsATaskStillQueuedUntilTheClearTimeout() throws Exception {
		log.clear();
		ManagedQuene<Task> q = new ManagedQuene<Task>();
		// Skipping is on with a 1 s clear timeout. The first "slow" runs for 1.5 s, the second
		// "slow" is dropped, and stats hold one entry.
		q.setSkipQueueCaseInExecute(true);
		q.setTaskClearTimeout(1);
		q.init();
		CountDownLatch done = new CountDownLatch(3);
		q.add(new Named("slow", true, done, 1500));
		q.add(new Named("slow", true, done, 0));
		assertEquals(1, q.showStats().size());
		Thread.sleep(1100);
		// After 1.1 s the stale "slow" entry has passed the 1 s timeout, so this third one is
		// accepted even though the first is still running. The log ends with three lines: slow,
		// slow and other.
		q.add(new Named("slow", true, done, 0));
		q.add(new Named("other", true, done, 0));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(3, log.size());
		q.destroy();
	}

	@Test
	public void delayedTasksRunWhenTheirTimeComes() throws Exception {
		final List<Long> runs = new CopyOnWriteArrayList<Long>();
		DelayManageQueue q = new DelayManageQueue();
		q.init();
		long start = System.currentTimeMillis();
		// runDelay(1) is in seconds, so this runs at least 1000 ms after start.
		q.add(new DelayTask() {
			public void execute() {
				runs.add(System.currentTimeMillis());
			}

			public String toString() {
				return "later";
			}
		}.runDelay(1));
		q.add(new DelayTask() {
			public void execute() {
				// Logged as a negative number, so the two kinds of entry can be told apart; it
				// runs first, 300 ms in.
				runs.add(-System.currentTimeMillis());
			}

			public String toString() {
				return "at";
			}
		}.runAtDate(new Date(start + 300)));
		// At 200 ms neither task is due; by 1500 ms both have run.
		Thread.sleep(200);
		assertTrue(runs.isEmpty());
		Thread.sleep(1300);
		assertEquals(2, runs.size());
		assertTrue(-runs.get(0) - start >= 300);
		assertTrue(runs.get(1) - start >= 1000);
		q.destroy();
	}

	/** a caller's coordinator: claims each task id once */
	public static class OnceCoordinator implements Coordinator {
		static List<String> calls = new CopyOnWriteArrayList<String>();
		static java.util.Set<String> claimed = java.util.concurrent.ConcurrentHashMap.newKeySet();

		public void start(String clusterId, String instanceId) {
			calls.add("start " + clusterId);
		}

		public boolean isContinue(String clusterId, String instanceId, ClusterTask task) {
			return claimed.add(task.toString());
		}

		public void finishTask(String clusterId, String instanceId, ClusterTask task) {
			calls.add("finish " + task + " ttl " + task.getTtl());
		}

		public void stop(String clusterId, String instanceId) {
			calls.add("stop " + clusterId);
		}
	}

	/**
	 * Builds an SJob that logs, counts down, and throws afterwards if fail is set, so a failing
	 * run still reaches the latch.
	 */
	private static SJob job(String name, String cron, final CountDownLatch done, final boolean fail) {
		return new SJob(name, cron) {
			public void execute() throws Exception {
				log.add(this.name + "@" + Thread.currentThread().getName());
				done.countDown();
				if (fail)
					throw new Exception("fails");
			}
		};
	}

	@Test
	public void clusterTasksGoThroughTheCoordinator() throws Exception {
		log.clear();
		Properties p = new Properties();
		// The queue finds this coordinator as a bean, which is why BeanHelper starts first; the
		// "start c1" call on init shows the lookup.
		p.setProperty("bean-coordinator", "class=" + OnceCoordinator.class.getName());
		BeanHelper.start(p);
		try {
			ClusterManagedQueue q = new ClusterManagedQueue();
			q.setClusterId("c1");
			q.init();
			assertTrue(OnceCoordinator.calls.contains("start c1"));
			CountDownLatch done = new CountDownLatch(2);
			q.add(job("cjob", "* * * * * ?", done, true).withCluster(30).toTask());
			// Same name as the previous task, so isContinue returns false and this task does not
			// run.
			q.add(job("cjob", "* * * * * ?", done, false).withCluster(30).toTask());
			q.add(job("plain", "* * * * * ?", done, false).toTask());
			assertTrue(done.await(5, TimeUnit.SECONDS));
			Thread.sleep(100);
			// Only the first cjob and plain run. finishTask is still called, with ttl 30, although
			// that cjob threw.
			assertEquals(2, log.size());
			assertTrue(OnceCoordinator.calls.contains("finish cjob ttl 30"));
			q.destroy();
			assertTrue(OnceCoordinator.calls.contains("stop c1"));
		} finally {
			// Stopping in finally keeps the coordinator bean from leaking into other tests.
			BeanHelper.stop();
		}
	}

	@Test
	public void schedulerQueuesJobsWhoseCronIsValidAndManagesThem() throws Exception {
		log.clear();
		SchedulerManagedQueue q = new SchedulerManagedQueue();
		q.setManageName("sq");
		q.setMonitorClass(CountingMonitor.class);
		CountDownLatch done = new CountDownLatch(3);
		// withSerial places the job on the consumer thread, named "sq-consumer".
		q.addTask(job("serial", "* * * * * ?", done, false).withSerial());
		q.addTask(job("plain", "* * * * * ?", done, false));
		SJob off = job("off", "* * * * * ?", done, false);
		off.setEnabled(false);
		q.addTask(off);
		// This cron matches only midnight on the first of January, so task() does not queue it
		// now.
		q.addTask(job("never", "0 0 0 1 1 ?", done, false));
		q.init();
		// Jobs are checked once against the current time. With "off" disabled, only serial and
		// plain run, giving two log lines.
		q.task();
		Thread.sleep(300);
		assertTrue(log.contains("serial@sq-consumer"));
		assertEquals(2, log.size());
		ManagedQuene.JobMng mng = q.getJobMng();
		// Job info lists all four jobs, including the disabled one and the one not due.
		assertEquals(4, mng.getJobInfo().size());
		// changeStatus switches the disabled job to enabled.
		mng.changeStatus("off");
		assertTrue(q.getSjobsView().get("off").isEnabled());
		// doItNow runs the job regardless of its cron and brings the latch to zero.
		mng.doItNow("never");
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(log.toString().contains("never@"));
		Map<String, ManagedQuene.Monitor> monitors = q.showMonitors();
		assertEquals(3, monitors.size());
		// The flush command calls flush on every monitor, which logs "flush sq/plain", and then
		// empties the monitor map.
		assertEquals("已重置监控服务!", mng.execute("flush monitor"));
		assertTrue(log.contains("flush sq/plain"));
		assertTrue(q.showMonitors().isEmpty());
		q.showStats().put("x", new Date());
		// flush stats returns false and empties the stats map.
		assertEquals(false, mng.execute("flush stats"));
		assertTrue(q.showStats().isEmpty());
		q.destroy();
	}
}
