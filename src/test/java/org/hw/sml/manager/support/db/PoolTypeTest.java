/*
 * Checks that PoolType falls back to hw when no pool library is on the classpath. It also checks
 * that name maps a common setting key to each pool's own key, and returns null when that pool has
 * no such key.
 */
package org.hw.sml.manager.support.db;

import static org.junit.Assert.*;

import org.junit.Test;

public class PoolTypeTest {
	@Test
	public void choosesFromTheClasspathAndNamesProperties() {
		// none of the pool libraries is on the test classpath
		assertEquals(PoolType.hw, PoolType.chooseDefaultPoolType());
		assertEquals("jdbcUrl", PoolType.hikari.name("url"));
		assertEquals("user", PoolType.c3p0.name("username"));
		assertEquals("maximumConnectionCount", PoolType.proxool.name("maxPoolSize"));
		assertNull(PoolType.hikari.name("validationQuery"));
		assertNull(PoolType.druid.name("noSuchKey"));
	}
}
