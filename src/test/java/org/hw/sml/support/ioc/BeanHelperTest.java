/*
 * Starts BeanHelper from Properties and checks the whole container lifecycle. Beans can be
 * declared as "bean-<name>" strings giving a class, p- properties, init and destroy methods and an
 * optional profile suffix. Annotated classes can be listed in sml.beans and use @Inject, @Val,
 * @Init and @Stop. @Scheduler methods and AbstractJob crons then fire after start. The container
 * creates the bean instances itself, so they report back through the static latches and the events
 * list, which the test resets before start. The @After stop lets every test begin with a fresh
 * container.
 */
package org.hw.sml.support.ioc;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Init;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.support.ioc.annotation.Stop;
import org.hw.sml.support.ioc.annotation.Val;
import org.hw.sml.support.time.AbstractJob;
import org.hw.sml.support.time.annotation.Scheduler;
import org.junit.After;
import org.junit.Test;

public class BeanHelperTest {
	static CountDownLatch cron;
	static CountDownLatch job;
	static CountDownLatch delayed;
	static AtomicBoolean slow = new AtomicBoolean(true);
	/**
	 * Scheduler threads append to events while the test thread reads it, hence a copy-on-write
	 * list.
	 */
	static List<String> events = new java.util.concurrent.CopyOnWriteArrayList<String>();

	/**
	 * Only port has a setter, yet enabled, names, route and other are asserted after start, so p-
	 * values also reach plain private fields.
	 */
	public static class Conf {
		private int port;
		private boolean enabled;
		private List<String> names;
		private Map<String, Object> route;
		private Conf other;

		public void setPort(int port) {
			this.port = port;
		}

		public int getPort() {
			return port;
		}

		public void start() {
			events.add("init:" + port);
		}

		public void close() {
			events.add("destroy:" + port);
		}

		/**
		 * Fires every second, so two ticks count the latch of 2 down well within the 5 s wait.
		 */
		@Scheduler("* * * * * ?")
		public void tick() {
			cron.countDown();
		}

		// the first run holds the runner 3.5 s; the seconds it held are still matched
		@Scheduler("* * * * * ?")
		public void slow() throws InterruptedException {
			if (slow.compareAndSet(true, false))
				Thread.sleep(3500);
		}

		/**
		 * The flag and the false expression both keep these methods from running; the test asserts
		 * neither event appears.
		 */
		@Scheduler(value = "* * * * * ?", triggerdCondition = false)
		public void never() {
			events.add("never");
		}

		@Scheduler(value = "* * * * * ?", triggerdConditionElp = "1 gt 2")
		public void neverElp() {
			events.add("neverElp");
		}
	}

	public static class Tick extends AbstractJob {
		public void execute() {
			job.countDown();
		}
	}

	/**
	 * retries and host carry no annotation, yet receive 3 and "h1" from svc.retries and svc.host
	 * through the prefix. Conf is injected by type, conf2 by name and Tick by type. The optional
	 * Runnable stays null.
	 */
	@Bean(prefix = "svc")
	public static class Service {
		@Inject
		private Conf conf;
		@Inject("conf2")
		private Conf byName;
		@Inject
		private Tick anyTick;
		@Inject(required = false)
		private Runnable missing;
		@Val("svc.title")
		private String title;
		/**
		 * With conf.port at 8080, the expression gives 8081, which is stored into the long field.
		 */
		@Val(value = "#{conf.port.add(1)}", isEvel = true)
		private long next;
		@Val(value = "svc.absent", required = false)
		private String absent;
		private int retries;
		private String host;

		@Init
		public void ready() {
			events.add("ready:" + retries);
		}

		@Stop
		public void bye() {
			events.add("bye");
		}
	}

	// an overridden @Init is run once
	@Bean(value = "service", prefix = "svc")
	public static class SubService extends Service {
		/**
		 * The test expects "ready:3" exactly once, so this override and the superclass method must
		 * not both be invoked by the container.
		 */
		@Init
		public void ready() {
			super.ready();
		}
	}

	@Bean("late")
	public static class Late {
		/**
		 * Runs after start returns, following a short sleep; the test waits on the delayed latch
		 * instead of checking right away.
		 */
		@Init(isDelay = true, sleep = 1)
		public void later() {
			delayed.countDown();
		}
	}

	@After
	public void stop() {
		BeanHelper.stop();
	}

	@Test
	public void buildsWiresRunsAndStopsBeans() throws Exception {
		cron = new CountDownLatch(2);
		job = new CountDownLatch(1);
		delayed = new CountDownLatch(1);
		events.clear();
		Properties p = new Properties();
		p.setProperty("sml.profile", "dev");
		// #{names}, #{route} and #{conf2} refer to other beans by name. The init and destroy
		// method keys are used exactly as written.
		p.setProperty("bean-conf", "class=" + Conf.class.getName() + ";p-port=8080;p-enabled=true;p-names=#{names};p-route=#{route};p-other=#{conf2};init-method=start;destory-method=close");
		// The (dev) suffix matches sml.profile=dev, so conf2 is created. conf3 is marked (prod)
		// and is skipped, and getBean returns null for it.
		p.setProperty("bean-conf2(dev)", "class=" + Conf.class.getName() + ";p-port=1");
		p.setProperty("bean-conf3(prod)", "class=" + Conf.class.getName() + ";p-port=2");
		// A bracketed class builds a list; p-0 and p-1 are positions, and p-1 is an expression
		// that evaluates to "b".
		p.setProperty("bean-names", "class=[java.lang.String];p-0=a;p-1=#{'b'}");
		p.setProperty("bean-route", "class=java.util.LinkedHashMap;p-x=http://h/x;p-y=#{conf2}");
		// The cron second is two seconds from now, wrapped at 60. For example, at second 58 it
		// becomes 0, so the job fires about two seconds later, inside the 5 s wait.
		p.setProperty("bean-tick", "class=" + Tick.class.getName() + ";p-cron=" + (System.currentTimeMillis() / 1000 + 2) % 60 + " * * * * ?");
		p.setProperty("sml.beans", SubService.class.getName() + "," + Late.class.getName());
		p.setProperty("svc.title", "T");
		p.setProperty("svc.retries", "3");
		p.setProperty("svc.host", "h1");
		BeanHelper.start(p);

		Conf conf = BeanHelper.getBean(Conf.class);
		assertSame(conf, BeanHelper.getBean("conf"));
		assertEquals(8080, conf.port);
		assertTrue(conf.enabled);
		assertEquals(Arrays.asList("a", "b"), conf.names);
		assertEquals("http://h/x", conf.route.get("x"));
		assertSame(BeanHelper.getBean("conf2"), conf.route.get("y"));
		assertSame(BeanHelper.getBean("conf2"), conf.other);
		assertNull(BeanHelper.getBean("conf3"));

		Service svc = (Service) BeanHelper.getBean("service");
		assertSame(conf, svc.conf);
		assertSame(BeanHelper.getBean("conf2"), svc.byName);
		assertSame(BeanHelper.getBean("tick"), svc.anyTick);
		assertNull(svc.missing);
		assertEquals("T", svc.title);
		assertEquals(8081L, svc.next);
		assertNull(svc.absent);
		assertEquals(3, svc.retries);
		assertEquals("h1", svc.host);
		assertTrue(events.contains("init:8080"));
		assertEquals(1, Collections.frequency(events, "ready:3"));

		assertTrue(delayed.await(5, TimeUnit.SECONDS));
		assertTrue(cron.await(5, TimeUnit.SECONDS));
		assertTrue(job.await(5, TimeUnit.SECONDS));
		assertFalse(events.contains("never") || events.contains("neverElp"));

		BeanHelper.stop();
		// @Stop on the service runs before the destroy-method of conf, so "bye" is recorded before
		// "destroy:8080".
		assertTrue(events.indexOf("bye") < events.indexOf("destroy:8080"));
		assertNull(BeanHelper.getBean("conf"));
	}

	@Test
	public void aMissingRequiredInjectFails() {
		Properties p = new Properties();
		// No Conf bean is declared here, so the required @Inject fails start with a "not found"
		// message.
		p.setProperty("sml.beans", Service.class.getName());
		try {
			BeanHelper.start(p);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not found"));
		}
	}
}
