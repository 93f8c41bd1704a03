package org.hw.sml.support.queue.cluster;

/**
 * 全局 唯一协作，可以做到集群中防止多一实例的执行，统一和唯一,仅用于对集群多实例的并行执行的任务控制或者单一心跳入口的定时器,不能做分布式锁<br>
 * 标识机制必须提供单例的心跳标识,选举leader,其他实例通过查看标识,知自己的角色,用于提供防止单个或多个并行机制单例有效操作,防止重复性操作集群实例 如（自动清理超过147天订单）<br>
 *
 */
public interface Coordinator {

	/**
	 * 初始化相关,无论是否单一实例获取，启动任务检测选举机制,启动定时,等待并监听标识点<br>
	 * 核心关键是一致性和唯一性，防止并发过程同时修改<br>
	 */
	void start(String clusterId, String instanceId);

	/**
	 * 可选择性的,再次将选定指定的标识点进行确认，防止恶性发生, 一般可以采用实例的名称做标签,而任务的唯一标识做value<br>
	 * 按策略进行领取任务，如果领取成功继续执行执行,失败则不执行,但是严禁做任何清理任务标识ID的操作<br>
	 */
	boolean isContinue(String clusterId, String instanceId, ClusterTask task);

	/**
	 * 集群任务结束时候进行清理唯一任务标识点
	 */
	void finishTask(String clusterId, String instanceId, ClusterTask task);

	/**
	 * 与start对应
	 */
	void stop(String clusterId, String instanceId);
}
