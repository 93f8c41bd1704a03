/*
 * Task that must be granted by a coordinator before it runs; it carries a ttl and a flag that can
 * switch cluster handling off.
 */
package org.hw.sml.support.queue.cluster;

import org.hw.sml.support.queue.Task;

/**
 * 集群任务<br>
 * 作用：只有经过唯一标识任务唯一ID的认领成功，才能有执行资格 当然是执行后清理标识，如果断服，那么需要给与一定的时间，防止多进行再次争夺同一任务<br>
 * 使用：继承此接口，或者继承对ClusterTask实现类，然后添加到队列，由唯一标识机制去决定是否需要忽略任务 <br>
 *
 */
public interface ClusterTask extends Task {

	public long getTtl();

	public boolean isClusterTask();

}
