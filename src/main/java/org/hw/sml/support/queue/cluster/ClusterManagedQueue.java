/*
 * Extends ManagedQuene so that, once a cluster id is set, tasks marked as cluster tasks run on
 * this instance only after the Coordinator grants them. init resolves the coordinator bean,
 * derives an instance id from IP and port, then starts it; destroy stops it. Granted tasks are
 * queued inside a wrapper that reports completion to the coordinator even when the task throws.
 */
package org.hw.sml.support.queue.cluster;

import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.queue.ManagedQuene;
import org.hw.sml.support.queue.Task;
import org.hw.sml.tools.SystemHelper;

public class ClusterManagedQueue extends ManagedQuene<Task> {

	private String clusterId;

	private String instanceId;

	private Coordinator coordinator;

	public void init() {
		super.init();

		// Skipped when no clusterId is set or a coordinator was injected through setCoordinator;
		// in the injected case start is not called here.
		if (clusterId != null && coordinator == null) {
			coordinator = (Coordinator) BeanHelper.getBean("coordinator");
			if (coordinator == null) {
				throw new RuntimeException("Coordinator not null");
			}
			if (instanceId == null) {
				// The default instance id is the server IP and port joined by a hyphen.
				instanceId = new StringBuilder(String.valueOf(SystemHelper.getIpAddr())).append("-").append(SystemHelper.getServerPort()).toString();
			}
			coordinator.start(clusterId, instanceId);
			LoggerHelper.getLogger().info(this.getClass(), new StringBuilder("coordinator clusterId[").append(clusterId).append("] instanceId[").append(instanceId).append("] started!").toString());
		}
	}

	public void destroy() {
		super.destroy();

		if (coordinator != null) {
			coordinator.stop(clusterId, instanceId);
		}
	}

	public void add(Task task) {

		// Each task is wrapped only to ask isClusterTask; non-cluster tasks are queued unwrapped,
		// so finishTask is never called for them.
		if (coordinator != null) {
			DelegateClusterTask delegate = new DelegateClusterTask(task);
			if (!delegate.isClusterTask()) {
				super.add(task);
			} else {// 如果是集群任务
				// 再检查任务是否在可执行列表中
				if (coordinator.isContinue(clusterId, instanceId, delegate)) {
					// A refused claim drops the task on this instance; the wrapper, not the
					// original, is queued so its execute can call finishTask.
					super.add(delegate);
				}
			}
		} else {
			super.add(task);
		}
	}

	/**
	 * 在集群中依然可以执行非集群任务
	 */
	class DelegateClusterTask implements ClusterTask {

		private Task delegate;

		public DelegateClusterTask(Task task) {
			this.delegate = task;
		}

		public void execute() throws Exception {
			try {
				this.delegate.execute();
			} finally {// 任务执行完成或异常后，无论选择何种跟进，这里都要清空标识
				coordinator.finishTask(clusterId, instanceId, this);
			}

		}

		@Override
		public long getTtl() {
			// 如果本身是集群任务就返回
			if (delegate instanceof ClusterTask) {
				return ((ClusterTask) delegate).getTtl();
			}
			// Non-cluster delegates fall back to the queue's task clear timeout as their ttl.
			return getTaskClearTimeout();
		}

		@Override
		public String toString() {
			// Delegates toString so the wrapper shows up as the original task.
			return delegate.toString();
		}

		@Override
		public boolean isClusterTask() {
			if (delegate instanceof ClusterTask) {
				return ((ClusterTask) delegate).isClusterTask();
			} else {
				return false;
			}
		}

	}

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public Coordinator getCoordinator() {
		return coordinator;
	}

	public void setCoordinator(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

}
