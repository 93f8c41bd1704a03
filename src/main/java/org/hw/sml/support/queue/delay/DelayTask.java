/*
 * Fluent setters on DelayDo for the run time: either an absolute date or a number of seconds from
 * now.
 */
package org.hw.sml.support.queue.delay;

import java.util.Date;

import org.hw.sml.support.queue.Task;

public abstract class DelayTask extends DelayDo implements Task {

	public DelayTask runAtDate(Date time) {
		this.executeTimes = time.getTime();
		return this;
	}

	public DelayTask runDelay(int seconds) {
		// The multiply is int math: runDelay(30) sets now plus 30000 ms, but values above 2147483
		// seconds overflow.
		this.executeTimes = System.currentTimeMillis() + (1000 * seconds);
		return this;
	}

}
