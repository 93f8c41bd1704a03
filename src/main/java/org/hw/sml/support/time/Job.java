/*
 * Unit of work made of a cron expression and the action execute runs.
 */
package org.hw.sml.support.time;

public interface Job {

	public String getCron();
	
	public void execute();

}
