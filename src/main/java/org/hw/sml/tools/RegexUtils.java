/*
 * Text extraction by delimiters or by regular expression, each call compiling its pattern anew.
 */
package org.hw.sml.tools;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

	/**
	 * text between the first start and the next end after it; null when either is missing
	 */
	public static String subString(String text, String start, String end) {
		int s = text.indexOf(start);
		if (s == -1)
			return null;
		s += start.length();
		// The end is searched only after the start, e.g. "a[b]c" with "[" and "]" gives "b".
		int e = text.indexOf(end, s);
		if (e == -1)
			return null;
		return text.substring(s, e);
	}

	/**
	 * groups 1..n of the first match, the whole match when the pattern has no group, empty when
	 * nothing matches
	 */
	public static String[] matchSubString(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		if (!m.find())
			return new String[0];
		if (m.groupCount() == 0)
			return new String[] { m.group() };
		// One slot per group in the pattern; a group that took no part in the match stays null.
		String[] result = new String[m.groupCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = m.group(i + 1);
		}
		return result;
	}

	public static List<String> matchGroup(String regex, String text) {
		List<String> result = MapUtils.newArrayList();
		Matcher m = Pattern.compile(regex).matcher(text);
		// Collects every match, not overlapping, each as the whole matched text.
		while (m.find()) {
			result.add(m.group());
		}
		return result;
	}
}
