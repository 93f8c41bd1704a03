/*
 * Argument checks that throw IllegalArgumentException with the given message when the condition is
 * false or the object is null.
 */
package org.hw.sml.tools;

public class Assert {

	public static void isTrue(boolean expression, String msg) {
		if (!expression)
			throw new IllegalArgumentException(msg);
	}

	public static void notNull(Object obj, String msg) {
		if (obj == null)
			throw new IllegalArgumentException(msg);
	}
}
