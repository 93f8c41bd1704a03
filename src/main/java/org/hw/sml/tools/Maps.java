/*
 * Builds ordered maps from alternating key and value arguments.
 */
package org.hw.sml.tools;

import java.util.Map;

public class Maps {

	/**
	 * key, value, key, value ...
	 */
	public static Map<String, String> newMap(String... kvs) {
		Map<String, String> result = MapUtils.newLinkedHashMap();
		// i + 1 < length skips an odd trailing key, so ("a","1","b") gives only a=1.
		for (int i = 0; i + 1 < kvs.length; i += 2) {
			result.put(kvs[i], kvs[i + 1]);
		}
		return result;
	}

	public static Map<String, Object> newMapObject(Object... kvs) {
		Map<String, Object> result = MapUtils.newLinkedHashMap();
		for (int i = 0; i + 1 < kvs.length; i += 2) {
			// Keys pass through String.valueOf, so a null key becomes "null".
			result.put(String.valueOf(kvs[i]), kvs[i + 1]);
		}
		return result;
	}
}
