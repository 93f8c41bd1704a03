/*
 * Gives static access to one shared Loggers instance that delegates to slf4j, with info and error
 * shortcuts that pass the calling class along.
 */
package org.hw.sml.support;

import org.hw.sml.support.log.DelegatedSlf4j;
import org.hw.sml.support.log.Loggers;

public class LoggerHelper {
	private static Loggers loggers = new DelegatedSlf4j();

	public static Loggers getLogger() {
		return loggers;
	}

	public static void info(Class<?> clazz, String msg) {
		loggers.info(clazz, msg);
	}

	public static void error(Class<?> clazz, String msg) {
		loggers.error(clazz, msg);
	}
}
