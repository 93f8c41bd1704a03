/*
 * Tests two parts of the time support. Scheduler runs a TimerTask again and again at a delay given
 * in seconds. CronExpression.valid matches a date against six fields, in the order second, minute,
 * hour, day, month, weekday, and a malformed expression is refused at construction.
 */
package org.hw.sml.support.time;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hw.sml.tools.DateTools;
import org.junit.Test;

public class SchedulerTest {
	@Test
	public void runsItsTaskAgainAtItsDelay() throws Exception {
		final CountDownLatch latch = new CountDownLatch(2);
		Scheduler scheduler = new Scheduler();
		// Delay is 1 s. Two runs must fit within 4 s, so the exception thrown by execute must not
		// stop later runs.
		scheduler.setDelay(1);
		scheduler.setTask(new TimerTask() {
			public void execute() {
				latch.countDown();
				throw new RuntimeException("logged, not fatal");
			}
		});
		scheduler.init();
		assertTrue(latch.await(4, TimeUnit.SECONDS));
		assertNotNull(scheduler.getNextTime());
		scheduler.destroy();
		scheduler.cancel();
	}

	@Test
	public void cronMatchesTheTimesItsFieldsDescribe() {
		// 08:07:30 on a Thursday matches, because 30 is in 0/15 (0,15,30,45), 7 is in 5-10, 8 is
		// in 8,20, and Thursday is in 1-5. Each line after it breaks exactly one field.
		CronExpression c = new CronExpression("0/15 5-10 8,20 ? * 1-5");
		assertTrue(c.valid(DateTools.parse("2024-03-14 08:07:30"))); // Thursday
		assertFalse(c.valid(DateTools.parse("2024-03-14 08:07:31")));
		assertFalse(c.valid(DateTools.parse("2024-03-14 08:11:30")));
		assertFalse(c.valid(DateTools.parse("2024-03-14 09:07:30")));
		assertFalse(c.valid(DateTools.parse("2024-03-16 08:07:30"))); // Saturday
		// Both 7 and 0 stand for Sunday in the weekday field.
		assertTrue(new CronExpression("0 0 0 1 1 7").valid(DateTools.parse("2023-01-01 00:00:00"))); // a Sunday
		assertTrue(new CronExpression("0 0 0 1 1 0").valid(DateTools.parse("2023-01-01 00:00:00")));
		// The bad expressions are: only five fields, second 61 out of range, a non-number, and a
		// range that runs backwards.
		for (String bad : new String[] { "* * * * *", "61 * * * * ?", "x * * * * ?", "* 10-5 * * * ?" }) {
			try {
				new CronExpression(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
