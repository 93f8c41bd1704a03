/*
 * Maps each supported connection-pool implementation to its DataSource class name and to the bean
 * property names it uses for driver, URL, credentials, validation and pool size, so one set of
 * keys can configure any of these pools. The nameFor methods return null where a pool has no
 * matching property, and name resolves a key to one of them by reflection. chooseDefaultPoolType
 * picks the first pool whose class is available and caches it in a shared static field.
 */
package org.hw.sml.manager.support.db;

import java.util.Arrays;

import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.Strings;

public enum PoolType {
	dbcp2("org.apache.commons.dbcp2.BasicDataSource"), dbcp(
			"org.apache.commons.dbcp.BasicDataSource"), druid(
					"com.alibaba.druid.pool.DruidDataSource"), c3p0(
							"com.mchange.v2.c3p0.ComboPooledDataSource"), hikari(
									"com.zaxxer.hikari.HikariDataSource"), proxool(
											"org.logicalcobwebs.proxool.ProxoolDataSource"), hw(
													"org.hw.sml.jdbc.impl.DefaultDataSource");
	private String driverClassName;

	PoolType(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public String nameForDriverClassName() {
		if (this.equals(c3p0)) {
			return "driverClass";
		} else {
			return "driverClassName";
		}
	}

	public String nameForUrl() {
		if (Arrays.asList(hikari, c3p0).contains(this)) {
			return "jdbcUrl";
		} else {
			return "url";
		}
	}

	public String nameForUsername() {
		if (Arrays.asList(c3p0, proxool).contains(this)) {
			return "user";
		} else {
			return "username";
		}
	}

	public String nameForPassword() {
		return "password";
	}

	public String nameForTestOnBorrow() {
		if (this.equals(hikari)) {
			return null;
		} else if (this.equals(c3p0)) {
			return "testConnectionOnCheckin";
		} else if (this.equals(proxool)) {
			return "testAfterUse";
		} else {
			return "testOnBorrow";
		}
	}

	public String nameForTestWhileIdle() {
		if (Arrays.asList(hikari, c3p0, proxool).contains(this)) {
			return null;
		} else {
			return "testWhileIdle";
		}
	}

	public String nameForValidationQuery() {
		if (this.equals(c3p0)) {
			return "preferredTestQuery";
		} else if (this.equals(hikari)) {
			return null;
		} else if (this.equals(proxool)) {
			return "houseKeepingTestSql";
		} else {
			return "validationQuery";
		}
	}

	public String nameForMaxPoolSize() {
		if (this.equals(hikari)) {
			return "maximumPoolSize";
		} else if (this.equals(c3p0)) {
			return "maxPoolSize";
		} else if (this.equals(proxool)) {
			return "maximumConnectionCount";
		} else {
			return "maxActive";
		}
	}

	/**
	 * Calls the method named "nameFor" followed by the key as passed through
	 * Strings.toUpperCaseFirst. Any exception from that reflective call gives null, which is the
	 * same result as a pool that lacks the property.
	 */
	public String name(String key) {
		try {
			return (String) ClassUtil.invokeMethod(this,
					"nameFor" + new Strings(key).toUpperCaseFirst(), null,
					null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * This field is public and static, so a value set here before the first call overrides
	 * detection, and once set it is returned as is.
	 */
	public static PoolType defaultPoolType;

	public static PoolType chooseDefaultPoolType() {
		if (defaultPoolType != null) {
			return defaultPoolType;
		}
		// The scan runs in declaration order, so dbcp2 wins over dbcp, druid, c3p0 and the rest
		// when several of their classes are present.
		for (PoolType poolType : PoolType.values()) {
			if (ClassUtil.hasClass(poolType.driverClassName)) {
				LoggerHelper.getLogger().debug(PoolType.class,
						"pool-engine[" + poolType.driverClassName + "]");
				defaultPoolType = poolType;
				return defaultPoolType;
			}
		}
		// The fallback is not cached, so every later call repeats the scan.
		return hw;
	}
}
