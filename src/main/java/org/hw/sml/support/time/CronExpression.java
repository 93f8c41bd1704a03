/*
 * Compiles a six-field cron text once, at construction, into one BitSet of allowed values per
 * field. valid answers by testing the second, minute, hour, day, month and weekday of a date
 * against those bits. Bad syntax, out-of-range values and reversed ranges throw
 * IllegalArgumentException from the constructor, so every existing instance parsed.
 */
package org.hw.sml.support.time;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

/**
 * second minute hour day-of-month month day-of-week; each field *, ?, n, a-b, x/step or a comma
 * list of them; day of week as in crontab (0 or 7 Sunday, 1 Monday)
 */
public class CronExpression {
	/**
	 * Allowed values per position in field order; the weekday field accepts 7 as well as 0.
	 */
	private static final int[][] RANGES = { { 0, 59 }, { 0, 59 }, { 0, 23 }, { 1, 31 }, { 1, 12 }, { 0, 7 } };
	private String expression;
	private BitSet[] fields = new BitSet[6];

	public CronExpression(String expression) {
		this.expression = expression;
		String[] parts = expression.trim().split("\\s+");
		if (parts.length != 6)
			throw new IllegalArgumentException("cron [" + expression + "] needs 6 fields");
		for (int i = 0; i < 6; i++) {
			fields[i] = parse(parts[i], RANGES[i][0], RANGES[i][1]);
		}
		// 7 also sets 0, because valid reads Sunday as 0.
		if (fields[5].get(7))
			fields[5].set(0);
	}

	private BitSet parse(String field, int min, int max) {
		BitSet bits = new BitSet();
		for (String part : field.split(",")) {
			int step = 1;
			int slash = part.indexOf("/");
			if (slash != -1) {
				step = number(part.substring(slash + 1), 1, max);
				part = part.substring(0, slash);
			}
			int start, end;
			if (part.equals("*") || part.equals("?")) {
				start = min;
				end = max;
			} else if (part.contains("-")) {
				start = number(part.substring(0, part.indexOf("-")), min, max);
				end = number(part.substring(part.indexOf("-") + 1), min, max);
			} else {
				start = number(part, min, max);
				// A single start with a step runs to the field maximum: 10/15 in seconds sets 10,
				// 25, 40 and 55.
				end = slash == -1 ? start : max;
			}
			if (start > end)
				throw new IllegalArgumentException("cron [" + expression + "] range [" + part + "] is reversed");
			for (int i = start; i <= end; i += step)
				bits.set(i);
		}
		return bits;
	}

	private int number(String text, int min, int max) {
		try {
			int n = Integer.parseInt(text);
			if (n >= min && n <= max)
				return n;
		} catch (NumberFormatException e) {
		}
		throw new IllegalArgumentException("cron [" + expression + "] value [" + text + "] is invalid");
	}

	/**
	 * does that second match
	 */
	public boolean valid(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Uses the default time zone. Calendar months count from 0, hence +1, and DAY_OF_WEEK
		// counts Sunday as 1, hence -1.
		return fields[0].get(cal.get(Calendar.SECOND)) && fields[1].get(cal.get(Calendar.MINUTE)) && fields[2].get(cal.get(Calendar.HOUR_OF_DAY))
				&& fields[3].get(cal.get(Calendar.DAY_OF_MONTH)) && fields[4].get(cal.get(Calendar.MONTH) + 1)
				&& fields[5].get(cal.get(Calendar.DAY_OF_WEEK) - 1);
	}

	public boolean isExecuteNow() {
		return valid(new Date());
	}
}
