/*
 * Period granularities from one minute to a month; getEnum matches the exact constant name, case
 * included.
 */
package org.hw.sml.support.time;

public enum TimeType {
	min1, min5, min10, min15, min30, hour, day, week, month;

	/**
	 * null when unknown
	 */
	public static TimeType getEnum(String name) {
		for (TimeType tt : values()) {
			if (tt.name().equals(name))
				return tt;
		}
		return null;
	}
}
