/*
 * Checks the date helpers in Dates, the TimeElp expression parser and Hashs. parseMinusDate takes
 * a period type and a signed offset joined by a dash. It returns the start of the period that lies
 * that many units from the given time, and every expected value is traced from 2024-03-14
 * 10:37:25.
 */
package org.hw.sml.manager.support.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;

import org.hw.sml.support.time.TimeType;
import org.hw.sml.tools.DateTools;
import org.junit.Test;

public class DatesTest {
	private Date d(String s) {
		return DateTools.parse(s);
	}

	@Test
	public void parsesMinusDateForEveryTimeType() {
		Date t = d("2024-03-14 10:37:25"); // a Thursday
		// day--1 starts the previous day at midnight; month--2 goes from March back to 1 January.
		assertEquals(d("2024-03-13 00:00:00"), Dates.parseMinusDate(t, "day--1"));
		assertEquals(d("2024-01-01 00:00:00"), Dates.parseMinusDate(t, "month--2"));
		// week-0 is the Monday of the same week, 11 March.
		assertEquals(d("2024-03-11 00:00:00"), Dates.parseMinusDate(t, "week-0"));
		// hour-2 truncates to 10:00 and adds two hours, giving 12:00.
		assertEquals(d("2024-03-14 12:00:00"), Dates.parseMinusDate(t, "hour-2"));
		// The minute slots truncate first. min10 gives 10:30 and -1 gives 10:20, min5-0 gives
		// 10:35, min15 gives 10:30 and +1 gives 10:45, min30-0 gives 10:30, and min1 gives 10:37
		// with -1 giving 10:36.
		assertEquals(d("2024-03-14 10:20:00"), Dates.parseMinusDate(t, "min10--1"));
		assertEquals(d("2024-03-14 10:35:00"), Dates.parseMinusDate(t, "min5-0"));
		assertEquals(d("2024-03-14 10:45:00"), Dates.parseMinusDate(t, "min15-1"));
		assertEquals(d("2024-03-14 10:30:00"), Dates.parseMinusDate(t, "min30-0"));
		assertEquals(d("2024-03-14 10:36:00"), Dates.parseMinusDate(t, "min1--1"));
		try {
			Dates.parseMinusDate(t, "year-1");
			fail();
		} catch (IllegalArgumentException e) {
			// An unknown type is refused with a message that lists the supported types, min1 among
			// them.
			assertTrue(e.getMessage().contains("min1"));
		}
		try {
			// A type without an offset is refused as well.
			Dates.parseMinusDate(t, "day");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void subtractsAndListsTimes() {
		// subDays gives 1 for two times only two hours apart across midnight, and subHours gives 3
		// for 13:05 minus 10:59, so units are compared after truncation.
		assertEquals(1, Dates.subDays(d("2024-01-03 01:00:00"), d("2024-01-02 23:00:00")));
		assertEquals(3, Dates.subHours(d("2024-01-03 13:05:00"), d("2024-01-03 10:59:00")));
		assertEquals(1, Dates.subMinutes(d("2024-01-03 10:27:05"), d("2024-01-03 10:26:55")));
		// From 10:20 to 13:05 hourly gives 10:00, 11:00 and 12:00, so the start is truncated and
		// the end hour is not included; two times within one day list no day at all.
		List<Date> times = Dates.listTimes(TimeType.hour, d("2024-01-03 10:20:00"), d("2024-01-03 13:05:00"));
		assertEquals(3, times.size());
		assertEquals(d("2024-01-03 12:00:00"), times.get(2));
		assertTrue(Dates.listTimes(TimeType.day, d("2024-01-03 10:00:00"), d("2024-01-03 11:00:00")).isEmpty());
	}

	@Test
	public void readsTimeExpressions() {
		// The expression is key@type@start,end, with each end written in the parseMinusDate form.
		TimeElp range = new TimeElp("op_time@date@day--1,day-0");
		assertEquals("op_time", range.getTimeKey());
		assertEquals("date", range.getType());
		assertTrue(range.isRange());
		assertEquals(Dates.parseMinusDate("day--1"), range.getStart());
		// A date-typed expression returns the value unchanged.
		assertEquals("2024-03-14 10:37:25", range.getTime("2024-03-14 10:37:25"));
		// A quoted pattern makes the type char and formats values with that pattern.
		TimeElp quoted = new TimeElp("month_id@'yyyyMM'");
		assertEquals("char", quoted.getType());
		assertEquals("202403", quoted.getTime("2024-03-14 10:37:25"));
		assertFalse(quoted.isRange());
		// An empty expression means no time limit.
		assertTrue(new TimeElp("").isAll());
	}

	@Test
	public void hashesStreamsAndText() {
		// hashfile gives a fixed lowercase hex digest for the text, and the stream overload must
		// give the same digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Hashs.hashfile("abc"));
		assertEquals(Hashs.hashfile("abc"), Hashs.hashfile(new ByteArrayInputStream("abc".getBytes())));
	}
}
