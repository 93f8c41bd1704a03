/*
 * Task queue with one consumer. add records each task's name and time in stats and enqueues it. A
 * daemon consumer thread takes tasks in order, runs Serial tasks itself and hands the rest to a
 * fixed pool of threadSize threads. runTask wraps execute with an optional per-name Monitor and
 * always removes the name from stats, which is what the duplicate check in add relies on. Setters
 * must be called before init, and init before add; destroy stops the consumer and the pool.
 */
package org.hw.sml.support.queue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.MapUtils;

/**
 * 任务队列: 一个消费线程按顺序取任务, 串行任务在消费线程中执行, 其余交给线程池
 */
public class ManagedQuene<T extends Task> {
	/**
	 * init creates an unbounded LinkedBlockingQueue only when none was set.
	 */
	protected BlockingQueue<T> queue;
	private String manageName = "default";
	private int threadSize = 2;
	private boolean skipQueueCaseInExecute;
	/**
	 * Seconds during which a stats entry blocks a same-named task while skipQueueCaseInExecute is
	 * on.
	 */
	private int taskClearTimeout = 600;
	/**
	 * Null turns monitoring off; otherwise monitor creates one instance per task name with
	 * newInstance.
	 */
	private Class<? extends Monitor> monitorClass;
	private JobMng jobMng;

	/**
	 * Task name to the time it was added; the entry goes when the task finishes, whatever the
	 * outcome.
	 */
	private Map<String, Date> stats = MapUtils.newConcurrentHashMap();
	private Map<String, Monitor> monitors = MapUtils.newConcurrentHashMap();
	private ExecutorService pool;
	private Thread consumer;
	/**
	 * Volatile because destroy writes it on a different thread from the consumer that reads it.
	 */
	private volatile boolean running;

	public void init() {
		if (queue == null)
			queue = new LinkedBlockingQueue<T>();
		pool = Executors.newFixedThreadPool(threadSize);
		running = true;
		consumer = new Thread(manageName + "-consumer") {
			public void run() {
				while (running) {
					final T task;
					try {
						// take blocks; the interrupt sent by destroy ends the loop.
						task = queue.take();
					} catch (InterruptedException e) {
						break;
					}
					// A task taken after destroy is dropped rather than run.
					if (!running)
						break;
					// Serial tasks run on the consumer itself, so nothing more is taken from the
					// queue until they finish.
					if (task instanceof Serial && ((Serial) task).serial()) {
						runTask(task);
					} else {
						pool.execute(new Runnable() {
							public void run() {
								runTask(task);
							}
						});
					}
				}
			}
		};
		consumer.setDaemon(true);
		consumer.start();
		LoggerHelper.getLogger().info(getClass(), "queue [" + manageName + "] started with " + threadSize + " threads");
	}

	public void destroy() {
		running = false;
		if (consumer != null)
			consumer.interrupt();
		// shutdown lets tasks already handed to the pool finish; tasks still in the queue are not
		// run.
		if (pool != null)
			pool.shutdown();
	}

	/**
	 * with skipQueueCaseInExecute a task whose name is still queued or running is skipped, until
	 * taskClearTimeout seconds have passed
	 */
	public void add(T task) {
		// Tasks are identified by toString, so two tasks that print the same count as one. With
		// the 600 s timeout, a name added 100 s ago and not yet finished is skipped, while one
		// added 700 s ago is queued again.
		String name = task.toString();
		Date added = stats.get(name);
		if (skipQueueCaseInExecute && added != null && System.currentTimeMillis() - added.getTime() < taskClearTimeout * 1000L) {
			LoggerHelper.getLogger().debug(getClass(), "queue [" + manageName + "] skips [" + name + "], queued at " + added);
			return;
		}
		stats.put(name, new Date());
		queue.add(task);
	}

	private void runTask(T task) {
		String name = task.toString();
		Monitor monitor = monitor(name);
		// Throwable is caught so a failing task never ends the consumer or a pool thread; end is
		// reported only on success and error only on failure.
		try {
			if (monitor != null)
				monitor.start();
			task.execute();
			if (monitor != null)
				monitor.end();
		} catch (Throwable e) {
			LoggerHelper.getLogger().error(getClass(), "queue [" + manageName + "] task [" + name + "] error [" + e + "]");
			if (monitor != null) {
				try {
					// getMessage can be null, which is passed on as the text null.
					monitor.error(String.valueOf(e.getMessage()));
				} catch (Exception me) {
					LoggerHelper.getLogger().error(getClass(), "monitor [" + name + "] error [" + me + "]");
				}
			}
		} finally {
			stats.remove(name);
		}
	}

	/**
	 * Monitors are kept per name for the life of the queue, so their counts accumulate across
	 * runs.
	 */
	private Monitor monitor(String name) {
		if (monitorClass == null)
			return null;
		Monitor monitor = monitors.get(name);
		if (monitor == null) {
			try {
				monitor = monitorClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException("monitor [" + monitorClass + "] error [" + e + "]", e);
			}
			monitor.setTaskId(manageName, name);
			monitors.put(name, monitor);
		}
		return monitor;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Date> showStats() {
		return stats;
	}

	public Map<String, Monitor> showMonitors() {
		return monitors;
	}

	public String getManageName() {
		return manageName;
	}

	public void setManageName(String manageName) {
		this.manageName = manageName;
	}

	public int getThreadSize() {
		return threadSize;
	}

	public void setThreadSize(int threadSize) {
		this.threadSize = threadSize;
	}

	public boolean isSkipQueueCaseInExecute() {
		return skipQueueCaseInExecute;
	}

	public void setSkipQueueCaseInExecute(boolean skipQueueCaseInExecute) {
		this.skipQueueCaseInExecute = skipQueueCaseInExecute;
	}

	public int getTaskClearTimeout() {
		return taskClearTimeout;
	}

	public void setTaskClearTimeout(int taskClearTimeout) {
		this.taskClearTimeout = taskClearTimeout;
	}

	public Class<? extends Monitor> getMonitorClass() {
		return monitorClass;
	}

	public void setMonitorClass(Class<? extends Monitor> monitorClass) {
		this.monitorClass = monitorClass;
	}

	public JobMng getJobMng() {
		return jobMng;
	}

	public void setJobMng(JobMng jobMng) {
		this.jobMng = jobMng;
	}

	/**
	 * 任务管理
	 */
	public interface JobMng {
		List<TaskMap> getJobInfo();

		boolean changeStatus(String id);

		boolean doItNow(String id);

		Object execute(String cmd);
	}

	public static class TaskMap {
		private String id;
		private String elp;
		private boolean status;
		private String descr;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getElp() {
			return elp;
		}

		public void setElp(String elp) {
			this.elp = elp;
		}

		public boolean isStatus() {
			return status;
		}

		public void setStatus(boolean status) {
			this.status = status;
		}

		public String getDescr() {
			return descr;
		}

		public void setDescr(String descr) {
			this.descr = descr;
		}
	}

	/**
	 * 任务执行监控
	 */
	public interface Monitor {
		/**
		 * Implementations need a public no-argument constructor; monitor passes in the queue name
		 * and the task name.
		 */
		void setTaskId(String name, String taskId);

		String getTaskId();

		void start();

		void end();

		void error(String errorInfo);

		int getTimes();

		int getCost();

		int getMincost();

		int getMaxcost();

		int getAvgcost();

		Date getLastExecuteTime();

		int getErrorTimes();

		Date getLastErrorTime();

		String getLastErrorInfo();

		void flush();
	}
}
