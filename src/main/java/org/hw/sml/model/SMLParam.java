package org.hw.sml.model;

public class SMLParam {

	/**
	 * Integer, Long or Double as the text reads
	 */
	public static Number getNumberValue(String value) {
		String v = value.trim();
		if (v.contains(".") || v.contains("e") || v.contains("E"))
			return Double.valueOf(v);
		long l = Long.parseLong(v);
		if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
			return (int) l;
		return l;
	}
}
