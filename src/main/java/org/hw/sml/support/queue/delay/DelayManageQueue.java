/*
 * ManagedQuene for DelayTask backed by a DelayQueue, so tasks come out only once due.
 */
package org.hw.sml.support.queue.delay;

import java.util.concurrent.DelayQueue;

import org.hw.sml.support.queue.ManagedQuene;

public class DelayManageQueue extends ManagedQuene<DelayTask> {

	public void init() {
		// Assigned before super.init so the queue is in place when the parent initializes.
		queue = new DelayQueue<DelayTask>();
		super.init();
	}
}
