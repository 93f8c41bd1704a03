package org.hw.sml.manager.support.job.impl;

import org.hw.sml.manager.support.job.CronJob;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.Https;

/**
 * GETs its url
 */
public class HttpJob extends CronJob {
	private String url;

	@Override
	public void execute() throws Exception {
		String result = Https.newGetHttps(url).execute();
		LoggerHelper.getLogger().info(getClass(), "job [" + name + "] get [" + url + "] -> " + result);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
