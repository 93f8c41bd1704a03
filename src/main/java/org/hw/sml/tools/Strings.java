/*
 * Wraps one string for case changes to its first character, plus a static join.
 */
package org.hw.sml.tools;

public class Strings {
	private String str;

	public Strings(String str) {
		this.str = str;
	}

	public String toLowerCaseFirst() {
		// null and empty are returned unchanged.
		if (str == null || str.length() == 0)
			return str;
		return str.substring(0, 1).toLowerCase() + str.substring(1);
	}

	public String toUpperCaseFirst() {
		if (str == null || str.length() == 0)
			return str;
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	public static String join(String[] strs, String sep) {
		StringBuilder sb = new StringBuilder();
		// The separator goes only between elements; an empty array gives "", and a null element is
		// appended as "null".
		for (int i = 0; i < strs.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(strs[i]);
		}
		return sb.toString();
	}
}
