package org.hw.sml.manager.support.job;

import java.util.Map;

import org.hw.sml.support.time.CronExpression;
import org.hw.sml.tools.MapUtils;

public class CronTriggers {
	private Map<String, CronExpression> triggers = MapUtils.newConcurrentHashMap();

	public CronExpression getCronTrigger(String cron) {
		CronExpression trigger = triggers.get(cron);
		if (trigger == null) {
			trigger = new CronExpression(cron);
			triggers.put(cron, trigger);
		}
		return trigger;
	}
}
