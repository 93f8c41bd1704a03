/*
 * Integration tests run against one server started for the whole class and the Redis at redis.url.
 * They register and query services over HTTP and directly through the defaultServerMgt bean, beat
 * to routes, and check executor tras and queue monitors kept in Redis. Names that include started
 * keep the keys from different runs apart.
 */
package org.hw.sml.ch.server;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hw.sml.config.model.ServiceInstance;
import org.hw.sml.manager.support.server.SmlChBeater;
import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.redis.task.RedisMonitor;
import org.hw.sml.redis.task.beat.Tra;
import org.hw.sml.redis.task.beat.TraProvider;
import org.hw.sml.server.SmlServer;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.support.queue.ManagedQuene;
import org.hw.sml.support.queue.Task;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Maps;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * the started server with the shipped settings, and ch.instanceUrl pointing at its own register
 */
public class RegistryTest {
	/**
	 * Port and context path that the shipped sml.properties give the started server.
	 */
	static final String BASE = "http://127.0.0.1:18080/sml/";
	static SmlServer server;
	static RedisTemplate rt;
	/**
	 * Class-load time, used both to make tra and monitor names unique and as the start of the last
	 * test's wait.
	 */
	static long started = System.currentTimeMillis();

	@BeforeClass
	public static void start() throws Exception {
		Properties p = new Properties();
		InputStream is = RegistryTest.class.getClassLoader().getResourceAsStream("sml.properties");
		p.load(is);
		is.close();
		// The server registers itself through its own HTTP register endpoint, under service id
		// sml-ch.
		p.setProperty("ch.instanceUrl", BASE + "v1/server/register");
		p.setProperty("ch.serviceId", "sml-ch");
		rt = new RedisTemplate(System.getProperty("redis.url", "redis://127.0.0.1:6379/0"));
		// Clears registry keys left by earlier runs so instance counts start from what these tests
		// add.
		for (String key : rt.keys("ch:*"))
			rt.del(key);
		server = SmlServer.start(p, true);
	}

	@AfterClass
	public static void stop() {
		server.stop();
		BeanHelper.stop();
	}

	private static String get(String path) throws IOException {
		return Https.newGetHttps(BASE + path).execute();
	}

	private static List<ServiceInstance> instances(String path) throws IOException {
		return JsonMapperFactory.createJsonMapper().toArray(get(path), ServiceInstance.class);
	}

	@Test
	public void registersAndQueriesServices() throws Exception {
		String body = "{\"serviceId\":\"pay\",\"id\":\"p1\",\"uri\":\"http://10.0.0.1:80\",\"executors\":\"a,b\"}";
		// A complete instance publishes with "1"; one without id and uri is refused with "-1".
		assertEquals("1", Https.newPostBodyHttps(BASE + "v1/server/publish").body(body).execute());
		assertEquals("-1", Https.newPostBodyHttps(BASE + "v1/server/publish").body("{\"serviceId\":\"pay\"}").execute());
		Map<String, Object> status = Maps.newMapObject("remoteIp", "10.0.0.2", "serverPort", 81, "serverContextPath", "x", "executors", "b",
				"upTime", "t1", "useMemory", 5, "meta-zone", "z1");
		// A registered status gets its id from remoteIp-serverPort and its uri from the same two
		// values; keys starting with meta- end up in meta without that prefix.
		assertEquals("1", Https.newPostBodyHttps(BASE + "v1/server/register").param("serviceId", "pay").body(JsonMapperFactory.createJsonMapper().toJson(status)).execute());
		List<ServiceInstance> pay = instances("v1/server/query/pay");
		assertEquals(2, pay.size());
		// The order of the query result is not fixed, so the registered instance is picked by its
		// id.
		ServiceInstance registered = "10.0.0.2-81".equals(pay.get(0).getId()) ? pay.get(0) : pay.get(1);
		assertEquals("http://10.0.0.2:81", registered.getUri());
		assertEquals("z1", registered.getMeta().get("zone"));
		assertTrue(instances("v1/server/queryAll").size() >= 2);
		// "PA" finds service pay, so the id filter ignores case.
		assertTrue(get("v1/server/services?id=PA").contains("\"instanceCnt\":2"));
		assertTrue(get("v1/server/inst/kpis?serviceId=pay&id=10.0.0.2-81&topN=5&kpi=useMemory").contains("\"kpi\":5"));

		DefaultServerMgt mgt = (DefaultServerMgt) BeanHelper.getBean("defaultServerMgt");
		// "B" matches p1's "a,b" and the registered "b", so executor lookups ignore case too.
		assertEquals(2, mgt.getExecutorServiceInstances(true, "B").size());
		assertEquals(1, mgt.getExecutorsServiceInstances(true).get("a").size());
		assertEquals(5, mgt.getServiceKpis("pay", "10.0.0.2-81", 1).get(0).get("useMemory"));
		assertTrue(mgt.getServiceKpis("pay", "10.0.0.2-81", 1).get(0).get("time") instanceof Date);

		// not refreshed within heathExpires
		rt.expire("ch:inst:pay:p1", 100);
		// p1 stays listed but is reported disabled, while the other instance stays enabled.
		for (ServiceInstance si : instances("v1/server/query/pay"))
			assertEquals(!si.getId().equals("p1"), si.isEnabled());
		// The first argument true keeps only enabled instances, so a, held only by p1, disappears.
		assertTrue(mgt.getExecutorServiceInstances(false, "a").size() == 1 && mgt.getExecutorServiceInstances(true, "a").isEmpty());
		try {
			get("v1/server/nothing");
			fail();
		} catch (IOException e) {
			// A missing path reaches the test as the IOException Https raises for a non-2xx
			// status.
			assertTrue(e.getMessage().contains("404"));
		}
	}

	@Test
	public void beatsToHttpRedisAndTheDefaultRoute() throws Exception {
		SmlChBeater beater = new SmlChBeater().bind(rt);
		// beat-nosuch points at a missing endpoint; the other three routes, to HTTP, Redis and the
		// default, must each still register one instance.
		beater.setRoute(Maps.newMap("beat-nosuch", BASE + "v1/server/nosuch", "beat-http", BASE + "v1/server/register", "beat-redis", "redis://127.0.0.1:6379/0", "beat-default", "default"));
		beater.beat();
		for (String id : new String[] { "beat-http", "beat-redis", "beat-default" })
			assertEquals(id, 1, instances("v1/server/query/" + id).size());
		get("v1/server/queryAll");
		get("v1/server/queryAll");
		Thread.sleep(1100); // kpis are kept per second
		// The second beat records a second kpi entry, after the requests in between.
		beater.beat();
		DefaultServerMgt mgt = (DefaultServerMgt) BeanHelper.getBean("defaultServerMgt");
		ServiceInstance si = instances("v1/server/query/beat-redis").get(0);
		List<Map<String, Object>> kpis = mgt.getServiceKpis("beat-redis", si.getId(), 10);
		// The older entry comes last with no accesses, and the newest counts the queries made
		// before the second beat.
		assertEquals(0, kpis.get(kpis.size() - 1).get("webAccessCount"));
		assertTrue(MapUtils.getInt(kpis.get(0), "webAccessCount") >= 3);
		assertEquals(1, mgt.getServiceKpis("beat-redis", si.getId(), 10, "nosuch").size());
	}

	@Test
	public void trasBeatCountAndExpire() throws Exception {
		TraProvider provider = new TraProvider(rt);
		// a expires after one second while b has no ttl, which the sleep below relies on.
		Tra a = provider.createExecutorTra("tra" + started, "a").setTtl(1);
		Tra b = provider.createExecutorTra("tra" + started, "b");
		a.reset();
		b.reset();
		a.beat("ma");
		b.beat("mb");
		a.incr(5);
		b.incr(2);
		List<Tra.Instance> instances = provider.createExecutorTra("tra" + started).getInstances();
		// b comes first in the instance list; a follows with its depth from incr and its message
		// from beat.
		assertEquals("b", instances.get(0).getName());
		assertEquals(5, instances.get(1).getDepth());
		assertEquals("ma", instances.get(1).getMsg());
		Thread.sleep(2100);
		// After a's ttl has passed only b is still enabled.
		assertEquals(java.util.Arrays.asList("b"), b.getEnabledInstances());
		b.reset();
		// After reset, incr(0) returns the count, now zero.
		assertEquals(0, b.incr(0));
	}

	@Test
	public void redisMonitorKeepsRunStatistics() throws Exception {
		ManagedQuene<Task> q = new ManagedQuene<Task>();
		q.setManageName("mon-" + started);
		q.setMonitorClass(RedisMonitor.class);
		q.init();
		for (final boolean fail : new boolean[] { false, true, false }) {
			// Every task reports under its toString, so all three runs are counted by the one
			// "job" monitor.
			q.add(new Task() {
				public void execute() throws Exception {
					if (fail)
						throw new IllegalStateException("broken");
				}

				public String toString() {
					return "job";
				}
			});
			// Gives each task time to run before the next is added.
			Thread.sleep(200);
		}
		ManagedQuene.Monitor m = q.showMonitors().get("job");
		assertEquals(3, m.getTimes());
		assertEquals(1, m.getErrorTimes());
		assertEquals("broken", m.getLastErrorInfo());
		// The tasks return at once, so no run adds any cost.
		assertEquals(0, m.getMaxcost());
		assertNotNull(m.getLastErrorTime());
		m.flush();
		assertEquals(0, m.getTimes());
		q.destroy();
	}

	@Test
	public void zTheStartedServerListsItself() throws Exception {
		String all = "";
		// Polls queryAll once a second until both the server and its sml-ch registration are
		// listed, for at most 75 seconds after the class loaded.
		while (System.currentTimeMillis() - started < 75000 && !(all.contains("sml-server") && all.contains("sml-ch"))) {
			Thread.sleep(1000);
			all = get("v1/server/queryAll");
		}
		assertTrue(all, all.contains("\"serviceId\":\"sml-server\"") && all.contains("\"serviceId\":\"sml-ch\""));
		assertTrue(all, all.contains("\"contextPath\":\"sml\""));
	}
}
