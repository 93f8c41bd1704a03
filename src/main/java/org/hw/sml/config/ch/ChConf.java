package org.hw.sml.config.ch;

import java.util.Properties;

/**
 * the settings under ch.
 */
public class ChConf {
	private Properties properties;

	public ChConf(Properties properties) {
		this.properties = properties;
	}

	public String get(String key, String defaultValue) {
		return properties.getProperty("ch." + key, defaultValue);
	}

	public String getInstanceUrl() {
		return get("instanceUrl", null);
	}

	public String getTenant() {
		return get("tenant", "default");
	}

	public String getDataId() {
		return get("dataId", "sml");
	}
}
