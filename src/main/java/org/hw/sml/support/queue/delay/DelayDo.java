/*
 * Delayed element that becomes due at the absolute epoch-millisecond time held in executeTimes.
 */
package org.hw.sml.support.queue.delay;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 如果是对象定时的执行任务：每个对象都有一个唯一标识ID，还有应该执行的时间(设置需要一定的api) <br>
 * 用于延时时才有用，其他的作用不大,故要扩展成其他特效，这里要抽象出属性和行为(即方法定义)相关的抽象
 *
 */
public abstract class DelayDo implements Delayed {

	protected long executeTimes;

	public int compareTo(Delayed o) {
		// Equal delays compare as -1, so this never returns 0, not even against itself.
		return this.getDelay(TimeUnit.MILLISECONDS) > o.getDelay(TimeUnit.MILLISECONDS) ? 1 : -1;
	}

	public long getDelay(TimeUnit unit) {
		// For example, executeTimes 5000 ms ahead gives 5 in SECONDS; a past time gives a negative
		// delay, meaning the element is ready.
		return unit.convert(executeTimes - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	public long getExecuteTimes() {
		return executeTimes;
	}

	public void setExecuteTimes(long executeTimes) {
		this.executeTimes = executeTimes;
	}

}
