/*
 * Limits concurrent use of each access key with one counter per key. canAccess increments the
 * key's counter and maps the new count to run, waiting or a RequestOverLimitException. release
 * decrements the counter and drops the key when it reaches zero. Both methods are synchronized, so
 * the check-then-put step and the decrement-then-remove step cannot interleave.
 */
package org.hw.sml.support.sentinel;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.hw.sml.tools.MapUtils;

/**
 * 哨兵模式
 * 如果已经有访问线程，则实际请求会进行等待
 * 如果等待的线程数达到限制，则实际请求会被拒绝
 */
public class DefaultSentinel implements Sentinel {

	protected Map<String, AtomicInteger> sessionKeys = MapUtils.newConcurrentHashMap();
	// 允许的访问次数
	protected int allowLimit = 1;
	// 等待队列长度
	protected int waitingLimit = 5;

	public synchronized ExecutionHandler canAccess(String accessKey) {
		if(!this.sessionKeys.containsKey(accessKey)) {
			this.sessionKeys.put(accessKey, new AtomicInteger(0));
		}
		AtomicInteger ai = this.sessionKeys.get(accessKey);
		int size = ai.incrementAndGet();
		if(size <= this.allowLimit) {
			return ExecutionHandler.run;
		}else if(size > this.allowLimit && size <= this.waitingLimit) {
			return ExecutionHandler.waiting;
		} else {
			// The counter has already been incremented when this throws.
			throw new RequestOverLimitException("accessKey ["+accessKey+"] request over limit["+this.waitingLimit+"]");
		}
	}

	public synchronized void release(String accessKey) {
		AtomicInteger ai = this.sessionKeys.get(accessKey);
		if(ai != null) {
			int size = ai.decrementAndGet();
			if(size == 0) {
				this.sessionKeys.remove(accessKey);
			}
		}
	}

	public ExecutionHandler getCurrentExecutionHandler(String accessKey) {
		AtomicInteger ai = this.sessionKeys.get(accessKey);
		if(ai != null) {
			int size = ai.intValue();
			if(size <= this.allowLimit) {
				return ExecutionHandler.run;
			}else if(size > this.allowLimit && size <= this.waitingLimit) {
				return ExecutionHandler.waiting;
			} else {
				throw new RequestOverLimitException("accessKey ["+accessKey+"] request over limit["+this.waitingLimit+"]");
			}
		}
		// A key with no counter counts as run.
		return ExecutionHandler.run;
	}

	@Override
	public Object get(String accessKey) {
		return this.sessionKeys.get(accessKey);
	}
}
