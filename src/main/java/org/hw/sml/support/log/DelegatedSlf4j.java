/*
 * Implements Loggers over SLF4J and writes every message with the SML marker through
 * LocationAwareLogger. Passing this class's name as FQCN lets the backend skip these wrapper
 * frames when it reports the caller's location. If the bound logger is not location-aware,
 * getLogger returns null and the message is dropped.
 */
package org.hw.sml.support.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.spi.LocationAwareLogger;

public class DelegatedSlf4j implements Loggers {

	private static Marker marker = MarkerFactory.getMarker("SML");

	public static final String FQCN = DelegatedSlf4j.class.getName();

	public DelegatedSlf4j() {

	}

	@Override
	public void debug(Class<?> clazz, String msg) {
		LocationAwareLogger log = getLogger(clazz);
		if (log != null) {
			// No format arguments and no throwable are passed, so msg is logged as given.
			log.log(marker, FQCN, LocationAwareLogger.DEBUG_INT, msg, null, null);
		}
	}

	@Override
	public void info(Class<?> clazz, String msg) {
		LocationAwareLogger log = getLogger(clazz);
		if (log != null) {
			log.log(marker, FQCN, LocationAwareLogger.INFO_INT, msg, null, null);
		}
	}

	@Override
	public void warn(Class<?> clazz, String msg) {
		LocationAwareLogger log = getLogger(clazz);
		if (log != null) {
			log.log(marker, FQCN, LocationAwareLogger.WARN_INT, msg, null, null);
		}
	}

	@Override
	public void error(Class<?> clazz, String msg) {
		LocationAwareLogger log = getLogger(clazz);
		if (log != null) {
			log.log(marker, FQCN, LocationAwareLogger.ERROR_INT, msg, null, null);
		}
	}

	/**
	 * Looks the logger up again on each call, and returns null instead of throwing when the
	 * backend lacks location support.
	 */
	public LocationAwareLogger getLogger(Class<?> clazz) {
		Logger slf4jLogger = LoggerFactory.getLogger(clazz);
		LocationAwareLogger logger = null;
		if (slf4jLogger instanceof LocationAwareLogger) {
			logger = (LocationAwareLogger) slf4jLogger;
		}
		return logger;
	}

}
