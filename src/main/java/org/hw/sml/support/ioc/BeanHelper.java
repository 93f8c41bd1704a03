/*
 * Static container that builds beans from properties and keeps them for the life of the process.
 * start reads the bean-NAME keys in sorted order, then the comma list sml.beans, and registers
 * each BeanInfo by name. It then wires every bean before running any init method. getBean wires a
 * bean the first time it is asked for, so injection pulls in dependencies in whatever order they
 * are needed. A one-second fixed-rate runner scans the beans for due Job beans and @Scheduler
 * methods. stop, called by start, by a JVM shutdown hook or directly, cancels that runner, runs
 * destroy methods and empties the registry.
 */
package org.hw.sml.support.ioc;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.job.CronTriggers;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.el.JsEl;
import org.hw.sml.support.el.SmlElContext;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.support.ioc.annotation.Val;
import org.hw.sml.support.ioc.bean.BeanInfo;
import org.hw.sml.support.time.Job;
import org.hw.sml.support.time.Scheduler;
import org.hw.sml.support.time.TimerTask;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Maps;
import org.hw.sml.tools.Strings;

/**
 * 容器: bean-NAME 配置行与 sml.beans 中的 @Bean 类
 */
public class BeanHelper {
	/**
	 * Last properties given to start; getValue reads them, and stop leaves them in place.
	 */
	private static Properties config = new Properties();
	/**
	 * Registry by bean name. Insertion order drives wiring, init, cron scans and destroy
	 * (reversed). Putting an existing name again replaces the bean but keeps its first position.
	 */
	private static Map<String, BeanInfo> beanInfos = MapUtils.newLinkedHashMap();
	/**
	 * Beans already wired since the last stop; wire checks it so each bean is wired only once.
	 */
	private static Set<BeanInfo> wired = new HashSet<BeanInfo>();
	private static Scheduler cronRunner;
	private static CronTriggers cronTriggers = new CronTriggers();
	private static Thread shutdownHook;

	/**
	 * Any running container is stopped first, so calling start again replaces all beans and their
	 * runner.
	 */
	public static synchronized void start(Properties properties) {
		stop();
		config = properties;
		String profile = properties.getProperty("sml.profile");
		List<String> keys = MapUtils.newArrayList();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("bean-"))
				keys.add(key);
		}
		// Sorting gives bean-NAME definitions a fixed order, bean-a before bean-b, whatever order
		// Properties iterates in.
		Collections.sort(keys);
		for (String key : keys) {
			BeanInfo bi = new BeanInfo(key.substring("bean-".length()), properties.getProperty(key));
			// A definition whose initBean returns false for the active sml.profile is dropped.
			if (bi.initBean(profile))
				beanInfos.put(bi.getName(), bi);
		}
		// Blank items are skipped, so a trailing comma or a missing sml.beans key registers
		// nothing. These classes come after all bean-NAME definitions, and a clashing name
		// replaces the earlier bean.
		for (String classpath : properties.getProperty("sml.beans", "").split(",")) {
			if (classpath.trim().length() == 0)
				continue;
			Class<?> clazz = ClassUtil.toClass(classpath.trim());
			BeanInfo bi = new BeanInfo(clazz.getAnnotation(Bean.class), clazz);
			beanInfos.put(bi.getName(), bi);
		}
		// A bean already wired through another bean's injection is passed over here by wire.
		for (BeanInfo bi : beanInfos.values()) {
			wire(bi);
		}
		// Non-delayed init methods run here on the calling thread, in registration order, and
		// their failures propagate out of start.
		for (BeanInfo bi : beanInfos.values()) {
			init(bi);
		}
		startCronRunner();
		// The hook calls stop when the JVM exits; stop removes it again when it is called any
		// other way.
		shutdownHook = new Thread() {
			public void run() {
				BeanHelper.stop();
			}
		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	/**
	 * Unknown names give null. A known bean is wired before it is returned, which is how injection
	 * reaches beans registered later.
	 */
	public static Object getBean(String name) {
		BeanInfo bi = beanInfos.get(name);
		if (bi == null)
			return null;
		wire(bi);
		return bi.getBean();
	}

	/**
	 * once, and before the bean is handed on
	 */
	private static void wire(BeanInfo bi) {
		// The bean is marked before its members are filled. A cycle such as A injecting B
		// injecting A therefore returns A half-wired instead of recursing forever.
		if (!wired.add(bi))
			return;
		// Beans defined by properties get their configured entries; all others are wired from
		// annotations.
		if (bi.propertiesDefine())
			wireProperties(bi);
		else
			wireAnnotations(bi);
	}

	/**
	 * the first bean of that type
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(Class<T> clazz) {
		// Tests the bean instances in registration order, before wiring; the match is then wired
		// through getBean(String).
		for (BeanInfo bi : beanInfos.values()) {
			if (clazz.isInstance(bi.getBean()))
				return (T) getBean(bi.getName());
		}
		return null;
	}

	public static String getValue(String key) {
		return config.getProperty(key);
	}

	/**
	 * Checked exceptions from the expression context are wrapped in a RuntimeException; unchecked
	 * ones pass through.
	 */
	public static Object eval(String elp, Map<String, Object> vars) {
		try {
			return SmlElContext.eval(elp, vars);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Only a whole value of the form #{...} is evaluated, with no variables: #{1+1} goes to eval,
	 * while a#{x} stays a literal string.
	 */
	private static Object value(String text) {
		if (text != null && text.startsWith("#{") && text.endsWith("}"))
			return eval(text, null);
		return text;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void wireProperties(BeanInfo bi) {
		Object bean = bi.getBean();
		for (Map.Entry<String, String> entry : bi.getFields().entrySet()) {
			Object value = value(entry.getValue());
			// Array beans treat each key as an index: key 2 sets element 2, converted to the
			// component type. A non-numeric key or an index out of range throws.
			if (bean.getClass().isArray()) {
				int index = Integer.parseInt(entry.getKey());
				Array.set(bean, index, ClassUtil.convertValueToRequiredType(value, bean.getClass().getComponentType()));
			} else if (bean instanceof Map) {
				((Map) bean).put(entry.getKey(), value);
			} else {
				// Other beans get one entry at a time through mapToBean, so key name reaches
				// setName or field name; an unmatched key is ignored.
				ClassUtil.mapToBean(Maps.newMapObject(entry.getKey(), value), bean);
			}
		}
	}

	private static void wireAnnotations(BeanInfo bi) {
		Object bean = bi.getBean();
		Bean aBean = bi.getClazz().getAnnotation(Bean.class);
		// With a prefix, each non-static field whose key prefix.field exists is set from config;
		// for example, prefix db and field url read db.url. Fields without a key keep their value.
		if (aBean != null && SmlTools.isNotEmpty(aBean.prefix())) {
			for (Field field : ClassUtil.getFields(bi.getClazz())) {
				String value = getValue(aBean.prefix() + "." + field.getName());
				if (value != null && !Modifier.isStatic(field.getModifiers()))
					set(bean, field, value);
			}
		}
		for (Map.Entry<String, Inject> entry : bi.getInjectFields().entrySet()) {
			Inject inj = entry.getValue();
			String key = entry.getKey();
			Class<?> type;
			String name;
			// A method: key names a one-argument method. The bean name is the method name without
			// a leading set and with its first letter lowered, so setDataSource looks for
			// dataSource, and the parameter type is the fallback.
			if (key.startsWith("method:")) {
				Method method = method(bean, key.substring("method:".length()));
				type = method.getParameterTypes()[0];
				name = new Strings(method.getName().replaceFirst("^set", "")).toLowerCaseFirst();
			} else {
				type = field(bean, key).getType();
				name = key;
			}
			Object value = getBean(SmlTools.isNotEmpty(inj.value()) ? inj.value() : name);
			// With an explicit value, a missing bean is never looked up by type.
			if (value == null && SmlTools.isEmpty(inj.value()))
				value = getBean(type);
			if (value == null) {
				if (inj.required())
					throw new RuntimeException("bean [" + bi.getName() + "] inject [" + key + "] not found");
				continue;
			}
			inject(bean, key, value);
		}
		for (Map.Entry<String, Val> entry : bi.getValFields().entrySet()) {
			Val val = entry.getValue();
			// The value is an expression when isEvel is set, otherwise a config key; a missing
			// result throws only when required.
			Object value = val.isEvel() ? eval(val.value(), null) : getValue(val.value());
			if (value == null) {
				if (val.required())
					throw new RuntimeException("bean [" + bi.getName() + "] val [" + val.value() + "] not found");
				continue;
			}
			inject(bean, entry.getKey(), value);
		}
	}

	/**
	 * Checked reflection failures are wrapped with the key; runtime ones, conversion errors
	 * included, pass through unchanged.
	 */
	private static void inject(Object bean, String key, Object value) {
		try {
			if (key.startsWith("method:")) {
				Method method = method(bean, key.substring("method:".length()));
				method.setAccessible(true);
				method.invoke(bean, ClassUtil.convertValueToRequiredType(value, method.getParameterTypes()[0]));
			} else {
				set(bean, field(bean, key), value);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("inject [" + key + "] error [" + e + "]", e);
		}
	}

	/**
	 * Converts first, so a config string 8080 fits an int field; setAccessible lets private fields
	 * be set.
	 */
	private static void set(Object bean, Field field, Object value) {
		try {
			field.setAccessible(true);
			field.set(bean, ClassUtil.convertValueToRequiredType(value, field.getType()));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * getFields lists subclass fields first, so a subclass field hides a superclass field of the
	 * same name.
	 */
	private static Field field(Object bean, String name) {
		for (Field field : ClassUtil.getFields(bean.getClass())) {
			if (field.getName().equals(name))
				return field;
		}
		throw new RuntimeException(bean.getClass() + " has no field " + name);
	}

	/**
	 * Takes the first one-argument method with that name, subclass declarations first; overloads
	 * with other parameter types are not told apart.
	 */
	private static Method method(Object bean, String name) {
		for (Method method : ClassUtil.getMethods(bean.getClass())) {
			if (method.getName().equals(name) && method.getParameterTypes().length == 1)
				return method;
		}
		throw new RuntimeException(bean.getClass() + " has no method " + name);
	}

	private static void init(final BeanInfo bi) {
		if (bi.getInitMethod() == null)
			return;
		// Delayed init sleeps getInitSleepSeconds seconds on its own thread (3 gives 3000 ms), and
		// its failures are only logged.
		if (!bi.isInitIsDelay()) {
			invoke(bi, bi.getInitMethod());
			return;
		}
		Thread thread = new Thread("init-" + bi.getName()) {
			public void run() {
				try {
					Thread.sleep(bi.getInitSleepSeconds() * 1000L);
					invoke(bi, bi.getInitMethod());
				} catch (Exception e) {
					LoggerHelper.getLogger().error(BeanHelper.class, "bean [" + bi.getName() + "] init error [" + e + "]");
				}
			}
		};
		// Daemon, so a pending delayed init does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Names are trimmed and called without arguments, in order; the first failure stops the rest.
	 */
	private static void invoke(BeanInfo bi, String[] methods) {
		for (String method : methods) {
			ClassUtil.invokeMethod(bi.getBean(), method.trim(), null, null);
		}
	}

	/**
	 * each second: @Scheduler methods and Job beans whose cron is valid now
	 */
	private static void startCronRunner() {
		final Scheduler runner = new Scheduler();
		runner.setDelay(1);
		runner.setFixedRate(true);
		runner.setTask(new TimerTask() {
			// matched against the second the tick was scheduled for, however late it runs
			public void run() {
				final Date at = new Date(scheduledExecutionTime());
				// The scan is handed to the runner's executor, so the timer thread only captures
				// the time.
				runner.getExecutor().execute(new Runnable() {
					public void run() {
						runCron(at);
					}
				});
			}

			// Left empty because run above replaces TimerTask.run, the only caller of execute in
			// TimerTask.
			public void execute() {
			}
		});
		runner.init();
		cronRunner = runner;
	}

	private static void runCron(Date now) {
		for (BeanInfo bi : beanInfos.values()) {
			Object bean = bi.getBean();
			// Null beans and arrays are skipped, since they carry neither a Job nor annotated
			// methods.
			if (bean == null || bean.getClass().isArray())
				continue;
			// One try per bean: a failure skips the rest of that bean's work for this second, but
			// other beans still run.
			try {
				if (bean instanceof Job && cronTriggers.getCronTrigger(((Job) bean).getCron()).valid(now))
					((Job) bean).execute();
				for (Method method : ClassUtil.getMethods(bean.getClass())) {
					org.hw.sml.support.time.annotation.Scheduler s = method.getAnnotation(org.hw.sml.support.time.annotation.Scheduler.class);
					// A method runs only when triggerdCondition is true, its cron matches this
					// second, and any condition expression, evaluated with an empty variable map,
					// is true.
					if (s == null || !s.triggerdCondition() || !cronTriggers.getCronTrigger(s.value()).valid(now))
						continue;
					if (SmlTools.isNotEmpty(s.triggerdConditionElp())
							&& !new JsEl().parser(s.triggerdConditionElp(), MapUtils.<String, Object>newHashMap()))
						continue;
					method.setAccessible(true);
					method.invoke(bean);
				}
			} catch (Exception e) {
				LoggerHelper.getLogger().error(BeanHelper.class, "bean [" + bi.getName() + "] cron error [" + e + "]");
			}
		}
	}

	/**
	 * destroy methods, last bean first
	 */
	public static synchronized void stop() {
		// Cancelled first, so no further tick is scheduled while beans are being destroyed.
		if (cronRunner != null) {
			cronRunner.destroy();
			cronRunner.cancel();
			cronRunner = null;
		}
		// The hook is not removed from inside itself. Removal while the JVM is already shutting
		// down throws IllegalStateException, which is ignored.
		if (shutdownHook != null && Thread.currentThread() != shutdownHook) {
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			} catch (IllegalStateException e) {
			}
		}
		shutdownHook = null;
		List<BeanInfo> bis = MapUtils.newArrayList();
		bis.addAll(beanInfos.values());
		// Reversed, so the last registered bean is destroyed first.
		Collections.reverse(bis);
		for (BeanInfo bi : bis) {
			if (bi.getDestoryMethod() == null)
				continue;
			// Each destroy failure is logged so the remaining beans are still destroyed.
			try {
				invoke(bi, bi.getDestoryMethod());
			} catch (Exception e) {
				LoggerHelper.getLogger().error(BeanHelper.class, "bean [" + bi.getName() + "] stop error [" + e + "]");
			}
		}
		// Emptying both lets a later start rebuild from nothing; config is kept.
		beanInfos.clear();
		wired.clear();
	}
}
