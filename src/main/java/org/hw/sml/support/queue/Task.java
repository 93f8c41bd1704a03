/*
 * Unit of work for the queues; execute may throw any exception.
 */
package org.hw.sml.support.queue;

public interface Task {

	void execute() throws Exception;

}
