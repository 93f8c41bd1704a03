/*
 * Base Job that keeps a settable cron string; subclasses implement execute.
 */
package org.hw.sml.support.time;

public abstract class AbstractJob implements Job{

	protected String cron;

	@Override
	public String getCron() {
		return this.cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}
}
