/*
 * Single flag query that SJob's serial tasks answer with their setting.
 */
package org.hw.sml.support.queue;

/*
 * 增加序列化检查标识，方便集群任务和定时任务业务需求的区分,如需要全局唯一任务和并发分派任务的区分
 */
public interface Serial {

	boolean serial();

}
