/*
 * Attaches a logback ListAppender to this class's logger. It checks that LoggerHelper's static
 * error call and its getLogger().warn call both reach that appender, with the right level and the
 * SML marker.
 */
package org.hw.sml.support.log;

import static org.junit.Assert.*;

import org.hw.sml.support.LoggerHelper;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class LoggerHelperTest {
	@Test
	public void aMessageReachesTheLog() {
		Logger logger = (Logger) LoggerFactory.getLogger(LoggerHelperTest.class);
		ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
		// A logback appender drops events until it is started, so start comes before addAppender.
		appender.start();
		logger.addAppender(appender);
		// The class argument selects the logger, which is why the events reach the appender on
		// LoggerHelperTest's logger.
		LoggerHelper.error(LoggerHelperTest.class, "boom");
		LoggerHelper.getLogger().warn(LoggerHelperTest.class, "careful");
		assertEquals("boom", appender.list.get(0).getFormattedMessage());
		assertEquals("WARN", appender.list.get(1).getLevel().toString());
		assertEquals("SML", appender.list.get(0).getMarkerList().get(0).getName());
	}
}
