/*
 * Map and list factories, lookups that convert a map's value to a type or fall back to a default,
 * and a map that matches keys ignoring case. Lookups treat a null map like a missing key.
 */
package org.hw.sml.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapUtils {

	public static <K, V> Map<K, V> newHashMap() {
		return new HashMap<K, V>();
	}

	public static <K, V> Map<K, V> newLinkedHashMap() {
		return new LinkedHashMap<K, V>();
	}

	public static <K, V> Map<K, V> newConcurrentHashMap() {
		return new ConcurrentHashMap<K, V>();
	}

	public static <T> List<T> newArrayList() {
		return new ArrayList<T>();
	}

	/**
	 * insertion order, keys matched ignoring case, the first spelling of a key kept
	 */
	public static <V> Map<String, V> newLinkedCaseInsensitiveMap() {
		return new LinkedCaseInsensitiveMap<V>();
	}

	public static String getString(Map<String, ?> map, String key) {
		return getString(map, key, null);
	}

	public static String getString(Map<String, ?> map, String key, String defaultValue) {
		Object value = map == null ? null : map.get(key);
		return value == null ? defaultValue : String.valueOf(value);
	}

	public static int getInt(Map<String, ?> map, String key) {
		return getInt(map, key, 0);
	}

	public static int getInt(Map<String, ?> map, String key, int defaultValue) {
		Object value = map == null ? null : map.get(key);
		if (value == null)
			return defaultValue;
		// A Number is truncated by intValue. A text is parsed through BigDecimal, so "3.7" gives 3
		// and a blank text gives the default, while a text that is not a number throws
		// NumberFormatException.
		if (value instanceof Number)
			return ((Number) value).intValue();
		String str = value.toString().trim();
		if (str.length() == 0)
			return defaultValue;
		return new java.math.BigDecimal(str).intValue();
	}

	public static boolean getBoolean(Map<String, ?> map, String key, boolean defaultValue) {
		Object value = map == null ? null : map.get(key);
		if (value == null)
			return defaultValue;
		if (value instanceof Boolean)
			return (Boolean) value;
		// Any text other than "true", in any case, gives false, not the default.
		return Boolean.parseBoolean(value.toString().trim());
	}

	/**
	 * the value of the first key present
	 */
	public static String getsString(Map<String, ?> map, String... keys) {
		for (String key : keys) {
			// A key that is present but holds null returns null; the later keys are not tried.
			if (map.containsKey(key))
				return getString(map, key);
		}
		return null;
	}

	/**
	 * follows the keys through nested maps, the last one holding the list
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getList(Map<String, ?> map, String... keys) {
		Object value = map;
		for (String key : keys) {
			// Any key that reaches a value that is not a Map makes the whole lookup null.
			if (!(value instanceof Map))
				return null;
			value = ((Map<String, ?>) value).get(key);
		}
		return (List<T>) value;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<Map<String, Object>> toLowerCaseForKey(List<Map> datas) {
		List<Map<String, Object>> result = newArrayList();
		for (Map<String, Object> data : datas) {
			Map<String, Object> row = newLinkedHashMap();
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				// Keys that differ only in case collapse: the later value wins, and it stays in
				// the first key's position.
				row.put(entry.getKey().toLowerCase(), entry.getValue());
			}
			result.add(row);
		}
		return result;
	}

	/**
	 * ascending by a bean property or a map key; nulls first
	 */
	public static <T> void sort(List<T> datas, final String property) {
		// Collections.sort is stable, so equal values keep their order; values of different
		// classes can throw ClassCastException from compareTo.
		Collections.sort(datas, new Comparator<T>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(T o1, T o2) {
				Comparable v1 = (Comparable) value(o1, property);
				Comparable v2 = (Comparable) value(o2, property);
				if (v1 == null)
					return v2 == null ? 0 : -1;
				if (v2 == null)
					return 1;
				return v1.compareTo(v2);
			}
		});
	}

	@SuppressWarnings("rawtypes")
	private static Object value(Object obj, String property) {
		if (obj instanceof Map)
			return ((Map) obj).get(property);
		// For a bean the getter name is built from the property, e.g. "name" calls getName.
		return ClassUtil.invokeMethod(obj, "get" + new Strings(property).toUpperCaseFirst(), null, null);
	}

	/**
	 * the bean text: key=value pairs separated by ; each split at its first =
	 */
	public static Map<String, String> transMapFromStr(String str) {
		Map<String, String> result = newLinkedHashMap();
		if (str == null)
			return result;
		// e.g. "a=1;b=x=y;c" gives a=1 and b=x=y; c has no = and is skipped, and both sides are
		// trimmed.
		for (String kv : str.split(";")) {
			int index = kv.indexOf("=");
			if (index == -1)
				continue;
			result.put(kv.substring(0, index).trim(), kv.substring(index + 1).trim());
		}
		return result;
	}

	/**
	 * Entries are stored under the key's first spelling, and keys maps each lower-cased key to
	 * that spelling. Every write and removal must update both maps together.
	 */
	static class LinkedCaseInsensitiveMap<V> extends LinkedHashMap<String, V> {
		private static final long serialVersionUID = 1L;
		private Map<String, String> keys = new HashMap<String, String>();

		private String key(Object key) {
			return key == null ? null : key.toString().toLowerCase();
		}

		@Override
		public V put(String key, V value) {
			// Putting "Name" and then "NAME" keeps one entry under "Name" holding the second
			// value.
			String ori = keys.get(key(key));
			if (ori == null) {
				keys.put(key(key), key);
				ori = key;
			}
			return super.put(ori, value);
		}

		@Override
		public void putAll(Map<? extends String, ? extends V> m) {
			// Goes through put one entry at a time so the keys map stays in step.
			for (Map.Entry<? extends String, ? extends V> entry : m.entrySet())
				put(entry.getKey(), entry.getValue());
		}

		@Override
		public V get(Object key) {
			String ori = keys.get(key(key));
			return ori == null ? null : super.get(ori);
		}

		@Override
		public boolean containsKey(Object key) {
			return keys.containsKey(key(key));
		}

		@Override
		public V remove(Object key) {
			// Drops the lower-cased index first, then removes the entry under its stored spelling.
			String ori = keys.remove(key(key));
			return ori == null ? null : super.remove(ori);
		}

		@Override
		public void clear() {
			keys.clear();
			super.clear();
		}
	}
}
