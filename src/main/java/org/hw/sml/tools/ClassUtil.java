/*
 * Reflection helpers for the container: locating classes, methods and fields across the superclass
 * chain, invoking methods, and converting values to a target type. mapToBean and
 * convertValueToRequiredType call each other, so a nested Map becomes a nested bean with its
 * values converted the same way. Failures surface as RuntimeException except in the lookups that
 * report absence by false or null.
 */
package org.hw.sml.tools;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ClassUtil {

	/**
	 * Trims the name and needs an accessible no-argument constructor; any failure comes back as a
	 * RuntimeException naming the class.
	 */
	public static Object newInstance(String classpath) {
		try {
			return Class.forName(classpath.trim()).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("create instance [" + classpath + "] error [" + e + "]", e);
		}
	}

	/**
	 * Loads without initializing, so no static block runs; any Throwable, linkage errors included,
	 * counts as absent.
	 */
	public static boolean hasClass(String classpath) {
		try {
			Class.forName(classpath, false, ClassUtil.class.getClassLoader());
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * short names int, long, double, float, short, byte, string, date, boolean, decimal, map,
	 * list; anything else is a class name
	 */
	public static Class<?> toClass(String type) {
		// Short names match ignoring case and give wrapper types, so Int gives Integer; any other
		// name is loaded by its exact trimmed text.
		String t = type.trim().toLowerCase();
		if (t.equals("int") || t.equals("integer"))
			return Integer.class;
		if (t.equals("long"))
			return Long.class;
		if (t.equals("double"))
			return Double.class;
		if (t.equals("float"))
			return Float.class;
		if (t.equals("short"))
			return Short.class;
		if (t.equals("byte"))
			return Byte.class;
		if (t.equals("string"))
			return String.class;
		if (t.equals("date"))
			return Date.class;
		if (t.equals("boolean"))
			return Boolean.class;
		if (t.equals("decimal") || t.equals("bigdecimal"))
			return BigDecimal.class;
		if (t.equals("map"))
			return Map.class;
		if (t.equals("list"))
			return List.class;
		try {
			return Class.forName(type.trim());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("class [" + type + "] not found");
		}
	}

	/**
	 * declared methods of the class and its superclasses
	 */
	public static Method[] getMethods(Class<?> clazz) {
		Map<String, Method> result = MapUtils.newLinkedHashMap();
		for (Class<?> c = clazz; c != null && !c.equals(Object.class); c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// Keyed by name and parameter types; walking up from the subclass keeps the
				// overriding method and drops the overridden one. Object's methods are never
				// included.
				String key = method.getName() + Arrays.toString(method.getParameterTypes());
				if (!result.containsKey(key))
					result.put(key, method);
			}
		}
		return result.values().toArray(new Method[result.size()]);
	}

	/**
	 * Static and private fields are included, subclass first; same-named fields at several levels
	 * all appear.
	 */
	public static Field[] getFields(Class<?> clazz) {
		List<Field> result = MapUtils.newArrayList();
		for (Class<?> c = clazz; c != null && !c.equals(Object.class); c = c.getSuperclass()) {
			result.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		return result.toArray(new Field[result.size()]);
	}

	/**
	 * null when the class has no such method
	 */
	public static Method getMethod(Class<?> clazz, String name, Class<?>... types) {
		try {
			return clazz.getMethod(name, types);
		} catch (NoSuchMethodException e) {
		}
		// Public methods, inherited ones included, are tried first; then declared methods of any
		// access, up to and including Object.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, types);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
			}
		}
		return null;
	}

	/**
	 * null arrays call the method without arguments
	 */
	public static Object invokeMethod(Object obj, String name, Class<?>[] types, Object[] args) {
		// A null types array looks for the no-argument overload.
		Method method = getMethod(obj.getClass(), name, types == null ? new Class<?>[0] : types);
		if (method == null)
			throw new RuntimeException(obj.getClass().getName() + "." + name + " not found");
		try {
			method.setAccessible(true);
			return method.invoke(obj, args == null ? new Object[0] : args);
		} catch (Exception e) {
			// An exception thrown by the method itself is unwrapped one level, so an IOException
			// from the method becomes the cause of the RuntimeException.
			throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
		}
	}

	/**
	 * Needs an accessible no-argument constructor.
	 */
	public static <T> T mapToBean(Map<?, ?> map, Class<T> clazz) throws Exception {
		T bean = clazz.newInstance();
		mapToBean(map, bean);
		return bean;
	}

	/**
	 * each entry goes to the setter, else the field, whose name matches its key ignoring case
	 */
	public static <T> T mapToBean(Map<?, ?> map, T bean) {
		Method[] methods = getMethods(bean.getClass());
		Field[] fields = getFields(bean.getClass());
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			String key = String.valueOf(entry.getKey());
			boolean done = false;
			for (Method method : methods) {
				// Key userName matches setUsername or setUserName; the first one-argument match
				// wins.
				if (method.getName().equalsIgnoreCase("set" + key) && method.getParameterTypes().length == 1) {
					try {
						method.setAccessible(true);
						method.invoke(bean, convertValueToRequiredType(entry.getValue(), method.getParameterTypes()[0]));
						done = true;
					} catch (Exception e) {
						throw new RuntimeException("set [" + key + "] error [" + e + "]", e);
					}
					break;
				}
			}
			if (done)
				continue;
			// Static fields are skipped, and a key with neither a setter nor a field is ignored.
			for (Field field : fields) {
				if (field.getName().equalsIgnoreCase(key) && !Modifier.isStatic(field.getModifiers())) {
					try {
						field.setAccessible(true);
						field.set(bean, convertValueToRequiredType(entry.getValue(), field.getType()));
					} catch (Exception e) {
						throw new RuntimeException("set [" + key + "] error [" + e + "]", e);
					}
					break;
				}
			}
		}
		return bean;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object convertValueToRequiredType(Object value, Class<?> type) {
		// Null stays null for object types. For primitives it becomes false or 0, and the 0 then
		// runs through the normal conversion, giving 0L for long.
		if (value == null) {
			if (!type.isPrimitive())
				return null;
			if (type.equals(boolean.class))
				return false;
			value = 0;
		}
		type = wrap(type);
		if (type.isInstance(value))
			return value;
		// Dates turn into text as yyyy-MM-dd HH:mm:ss; other values go through String.valueOf.
		String str = value instanceof Date ? DateTools.getFormatTime((Date) value, "yyyy-MM-dd HH:mm:ss") : String.valueOf(value);
		if (type.equals(String.class))
			return str;
		if (Number.class.isAssignableFrom(type)) {
			// Numbers pass through BigDecimal, then narrow: the string 3.9 gives 3 for int, a Date
			// gives its milliseconds, and non-numeric text throws NumberFormatException. A
			// BigDecimal target gets num itself.
			BigDecimal num = value instanceof Date ? new BigDecimal(((Date) value).getTime()) : new BigDecimal(str.trim());
			if (type.equals(Integer.class))
				return num.intValue();
			if (type.equals(Long.class))
				return num.longValue();
			if (type.equals(Double.class))
				return num.doubleValue();
			if (type.equals(Float.class))
				return num.floatValue();
			if (type.equals(Short.class))
				return num.shortValue();
			if (type.equals(Byte.class))
				return num.byteValue();
			return num;
		}
		if (type.equals(Boolean.class)) {
			// Non-zero numbers are true. Text is true only for true, ignoring case, so the string
			// 1 gives false.
			if (value instanceof Number)
				return ((Number) value).intValue() != 0;
			return Boolean.parseBoolean(str.trim());
		}
		// Takes the first character; empty text throws.
		if (type.equals(Character.class))
			return str.charAt(0);
		if (Date.class.isAssignableFrom(type)) {
			// Numbers are read as milliseconds; text goes to DateTools.parse.
			if (value instanceof Number)
				return new Date(((Number) value).longValue());
			return DateTools.parse(str.trim());
		}
		// Arrays become a new ArrayList of their elements, with primitives boxed.
		if (List.class.isAssignableFrom(type) && value.getClass().isArray()) {
			List result = MapUtils.newArrayList();
			for (int i = 0; i < Array.getLength(value); i++)
				result.add(Array.get(value, i));
			return result;
		}
		// A Map bound for a concrete class becomes a new instance filled by mapToBean.
		if (value instanceof Map && !type.isInterface()) {
			try {
				return mapToBean((Map) value, type);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Anything else comes back unchanged, so the caller's set or invoke may still reject it.
		return value;
	}

	/**
	 * the wrapper of a primitive type, any other type itself
	 */
	public static Class<?> wrap(Class<?> type) {
		if (type.equals(int.class))
			return Integer.class;
		if (type.equals(long.class))
			return Long.class;
		if (type.equals(double.class))
			return Double.class;
		if (type.equals(float.class))
			return Float.class;
		if (type.equals(short.class))
			return Short.class;
		if (type.equals(byte.class))
			return Byte.class;
		if (type.equals(char.class))
			return Character.class;
		// void and all reference types come back unchanged.
		return type.equals(boolean.class) ? Boolean.class : type;
	}

	public static boolean isString(Class<?> clazz) {
		// Any CharSequence, such as StringBuilder, or a char type.
		return CharSequence.class.isAssignableFrom(clazz) || clazz.equals(Character.class) || clazz.equals(char.class);
	}

	public static boolean isDate(Class<?> clazz) {
		return Date.class.isAssignableFrom(clazz);
	}

	public static boolean isBoolean(Class<?> clazz) {
		return clazz.equals(Boolean.class) || clazz.equals(boolean.class);
	}
}
