/*
 * Static date helpers that all go through Calendar or SimpleDateFormat in the default time zone.
 * Parsing tries a fixed list of patterns strictly. trunc sends its week and unknown-field cases
 * back into itself, so every path ends by clearing seconds and milliseconds.
 */
package org.hw.sml.tools;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class DateTools {

	/**
	 * Tried in this order by parse; since the whole text must be read, a text with a time part
	 * fails the date-only patterns and matches only one carrying the time.
	 */
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMddHHmm", "yyyyMMddHH", "yyyyMMdd" };

	public static Date date() {
		return new Date();
	}

	public static String uuid() {
		// 32 lowercase hex digits: the random UUID's text with its four hyphens removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static Date addMinutes(Date date, int amount) {
		return add(date, Calendar.MINUTE, amount);
	}

	public static Date addHours(Date date, int amount) {
		return add(date, Calendar.HOUR_OF_DAY, amount);
	}

	public static Date addDays(Date date, int amount) {
		return add(date, Calendar.DATE, amount);
	}

	public static Date addMonths(Date date, int amount) {
		return add(date, Calendar.MONTH, amount);
	}

	/**
	 * Calendar.add carries into larger fields, so 90 minutes moves the hour, and a month added to
	 * the 31st lands on the last day of a shorter month.
	 */
	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	public static String getFormatTime(Date date, String pattern) {
		// A new formatter on each call, because SimpleDateFormat instances are not thread-safe and
		// these methods are static.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * the first known pattern that reads the whole text; null when none does
	 */
	public static Date parse(String text) {
		if (text == null)
			return null;
		text = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			// Non-lenient, so a field out of range, such as month 13, fails instead of rolling
			// into the next year.
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = sdf.parse(text, pos);
			if (date != null && pos.getIndex() == text.length())
				return date;
		}
		return null;
	}

	/**
	 * Calendar.MONTH, DATE, DAY_OF_WEEK (from Monday), HOUR_OF_DAY or MINUTE truncate to the start
	 * of that unit; any other number truncates to the start of the minute
	 */
	public static Date trunc(Date date, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The cases fall through on purpose: MONTH resets the day, then the hour, the minute, the
		// second and the millisecond in turn, and each smaller unit enters at its own case.
		switch (field) {
		case Calendar.MONTH:
			cal.set(Calendar.DAY_OF_MONTH, 1);
		case Calendar.DATE:
			cal.set(Calendar.HOUR_OF_DAY, 0);
		case Calendar.HOUR_OF_DAY:
			cal.set(Calendar.MINUTE, 0);
		case Calendar.MINUTE:
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		case Calendar.DAY_OF_WEEK:
			int day = cal.get(Calendar.DAY_OF_WEEK);
			// Steps back to Monday: Calendar numbers Sunday 1 and Monday 2, so Monday moves
			// (2+5)%7 = 0 days and Sunday moves (1+5)%7 = 6.
			cal.add(Calendar.DATE, -((day + 5) % 7));
			return trunc(cal.getTime(), Calendar.DATE);
		default:
			return trunc(date, Calendar.MINUTE);
		}
	}
}
