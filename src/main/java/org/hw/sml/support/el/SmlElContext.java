/*
 * Parses and evaluates a small expression language in one pass, moving a cursor over the text: a
 * primary value followed by any number of property reads and method calls. Names resolve first to
 * the given variables and then to container beans. Each read or call first asks the registered
 * proto types, shared helpers that can supply extra members for a value, and otherwise falls back
 * to a Map lookup, a getter or a public method found by reflection. There are no infix operators;
 * comparisons go through method calls.
 */
package org.hw.sml.support.el;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import org.hw.sml.manager.support.proto.Protos;
import org.hw.sml.support.el.proto.AbstractProtoType;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Strings;

/**
 * evaluates #{...}: literals ('text', numbers, true, false, null), names (vars, then beans) and
 * chains of .name and .name(args)
 */
public class SmlElContext {
	/**
	 * Searched in insertion order, so the first proto type that matches wins.
	 */
	private static List<AbstractProtoType<?>> protoTypes = MapUtils.newArrayList();
	static {
		// the built-in helpers (eq, ne, …), so that the EL works without the container too
		Protos.start();
	}

	/**
	 * At most one instance per class is kept; a later instance of an already registered class is
	 * ignored rather than replacing it.
	 */
	public static void appendProtoType(AbstractProtoType<?> protoType) {
		for (AbstractProtoType<?> pt : protoTypes) {
			if (pt.getClass().equals(protoType.getClass()))
				return;
		}
		protoTypes.add(protoType);
	}

	private final String text;
	private final Map<String, Object> vars;
	private int pos;

	private SmlElContext(String text, Map<String, Object> vars) {
		this.text = text;
		this.vars = vars;
	}

	/**
	 * Accepts the text with or without #{...}, so "#{user.name}" and "user.name" evaluate alike;
	 * anything left after one expression is an error, e.g. "#{a == b}" fails with unexpected [==
	 * b]. A null vars map counts as empty.
	 */
	public static Object eval(String elp, Map<String, Object> vars) throws Exception {
		String text = elp.trim();
		if (text.startsWith("#{") && text.endsWith("}"))
			text = text.substring(2, text.length() - 1);
		SmlElContext context = new SmlElContext(text, vars == null ? MapUtils.<String, Object>newHashMap() : vars);
		Object result = context.expression();
		context.blank();
		if (context.pos < text.length())
			throw new IllegalArgumentException("el [" + elp + "] unexpected [" + text.substring(context.pos) + "]");
		return result;
	}

	private void blank() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean next(char c) {
		blank();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	/**
	 * Works left to right: each .name reads and each .name(...) calls on the value so far, and
	 * arguments are full expressions, so a.f(b.c, 1) nests; an empty () is allowed.
	 */
	private Object expression() throws Exception {
		Object value = primary();
		while (next('.')) {
			String name = word();
			if (next('(')) {
				List<Object> args = MapUtils.newArrayList();
				if (!next(')')) {
					do {
						args.add(expression());
					} while (next(','));
					if (!next(')'))
						throw new IllegalArgumentException("el [" + text + "] misses ) at " + pos);
				}
				value = call(value, name, args.toArray());
			} else {
				value = read(value, name);
			}
		}
		return value;
	}

	/**
	 * Identifier characters only, so a name stops at a dot, a bracket, a comma or a blank.
	 */
	private String word() {
		blank();
		int start = pos;
		while (pos < text.length() && (Character.isJavaIdentifierPart(text.charAt(pos))))
			pos++;
		if (start == pos)
			throw new IllegalArgumentException("el [" + text + "] expects a name at " + pos);
		return text.substring(start, pos);
	}

	private Object primary() throws Exception {
		blank();
		if (pos >= text.length())
			throw new IllegalArgumentException("el [" + text + "] ends early");
		char c = text.charAt(pos);
		// No escapes: a string runs to the next matching quote, so it cannot contain its own quote
		// character.
		if (c == '\'' || c == '"') {
			int end = text.indexOf(c, pos + 1);
			if (end == -1)
				throw new IllegalArgumentException("el [" + text + "] misses " + c);
			String str = text.substring(pos + 1, end);
			pos = end + 1;
			return str;
		}
		// A dot joins the number only when a digit follows, so 1.5 is a Double while in
		// 1.toString() the dot starts a call.
		if (Character.isDigit(c) || (c == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
			int start = pos++;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos))
					|| (text.charAt(pos) == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))))
				pos++;
			String num = text.substring(start, pos);
			if (num.contains("."))
				return Double.valueOf(num);
			long l = Long.parseLong(num);
			// Whole numbers that fit an int come back as Integer, others as Long, e.g. 5 gives
			// Integer and 5000000000 gives Long; one beyond the long range throws
			// NumberFormatException.
			return l == (int) l ? (Object) (int) l : (Object) l;
		}
		String name = word();
		if (name.equals("true") || name.equals("false"))
			return Boolean.valueOf(name);
		if (name.equals("null"))
			return null;
		// containsKey lets a variable mapped to null hide a bean of the same name.
		if (vars.containsKey(name))
			return vars.get(name);
		return BeanHelper.getBean(name);
	}

	private static AbstractProtoType<?> protoType(Object value, String name) {
		for (AbstractProtoType<?> pt : protoTypes) {
			try {
				if (pt.isMather(value, name))
					return pt;
			} catch (RuntimeException e) {
				// a proto type that cannot look at this value does not match it
			}
		}
		return null;
	}

	/**
	 * Resolves value.name in order: a public field of that name on a matching proto type, read
	 * from a clone bound to the value; then a Map key, so m.size reads key "size" rather than
	 * calling size(); then getName() or isName().
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object read(Object value, String name) throws Exception {
		AbstractProtoType pt = protoType(value, name);
		if (pt != null) {
			Object delegated = ((AbstractProtoType) pt.clone()).getDelegatedBean(value);
			try {
				// A proto type without such a public field falls through to the ordinary lookup.
				Field field = pt.getClass().getField(name);
				return field.get(delegated);
			} catch (NoSuchFieldException e) {
			}
		}
		if (value instanceof Map)
			return ((Map) value).get(name);
		if (value == null)
			throw new NullPointerException("read [" + name + "] of null");
		String upper = new Strings(name).toUpperCaseFirst();
		Method getter = publicMethod(value.getClass(), "get" + upper, 0, null);
		if (getter == null)
			getter = publicMethod(value.getClass(), "is" + upper, 0, null);
		if (getter == null)
			throw new IllegalArgumentException(value.getClass().getName() + " has no [" + name + "]");
		return invoke(getter, value, new Object[0]);
	}

	/**
	 * Prefers a method of the matching proto type, invoked on a clone bound to the value, and
	 * otherwise a public method of the value itself.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object call(Object value, String name, Object[] args) throws Exception {
		AbstractProtoType pt = protoType(value, name);
		Object target = value;
		Method method = null;
		if (pt != null) {
			method = publicMethod(pt.getClass(), name, args);
			if (method != null)
				target = ((AbstractProtoType) pt.clone()).getDelegatedBean(value);
		}
		if (method == null) {
			if (value == null)
				throw new NullPointerException("call [" + name + "] on null");
			method = publicMethod(value.getClass(), name, args);
			target = value;
		}
		if (method == null)
			throw new IllegalArgumentException((value == null ? "null" : value.getClass().getName()) + " has no method [" + name + "] of " + args.length + " arguments");
		Class<?>[] types = method.getParameterTypes();
		// Conversion happens after selection, so when no overload fits exactly, the first one with
		// the right number of parameters decides how the arguments are converted.
		for (int i = 0; i < args.length; i++)
			args[i] = ClassUtil.convertValueToRequiredType(args[i], types[i]);
		return invoke(method, target, args);
	}

	/**
	 * Rethrows the target's own exception unwrapped; an Error cause stays inside the
	 * InvocationTargetException.
	 */
	private static Object invoke(Method method, Object target, Object[] args) throws Exception {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw e;
		}
	}

	/**
	 * the first one whose parameter types take the arguments as they are, else the first of their number
	 */
	private static Method publicMethod(Class<?> clazz, String name, Object[] args) {
		Method m = publicMethod(clazz, name, args.length, args);
		return m != null ? m : publicMethod(clazz, name, args.length, null);
	}

	/**
	 * A null argument never fits a primitive parameter; any other argument must be an instance of
	 * the type after ClassUtil.wrap.
	 */
	private static boolean fits(Class<?>[] types, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null ? types[i].isPrimitive() : !ClassUtil.wrap(types[i]).isInstance(args[i]))
				return false;
		}
		return true;
	}

	/**
	 * a public method of a public class or interface of the value, so that it can be called
	 */
	private static Method publicMethod(Class<?> clazz, String name, int argc, Object[] args) {
		if (clazz == null)
			return null;
		if (Modifier.isPublic(clazz.getModifiers())) {
			for (Method m : clazz.getMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == argc && Modifier.isPublic(m.getDeclaringClass().getModifiers())
						&& (args == null || fits(m.getParameterTypes(), args)))
					return m;
			}
		}
		for (Class<?> i : clazz.getInterfaces()) {
			Method m = publicMethod(i, name, argc, args);
			if (m != null)
				return m;
		}
		return publicMethod(clazz.getSuperclass(), name, argc, args);
	}
}
