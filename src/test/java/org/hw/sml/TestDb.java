/*
 * Test JdbcTemplates for PostgreSQL and MariaDB, each built from a default URL that a system
 * property can replace.
 */
package org.hw.sml;

import javax.sql.DataSource;

import org.hw.sml.jdbc.impl.DefaultJdbcTemplate;
import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * the test databases; other addresses come from the system properties pg.url, pg.user and
 * mariadb.url
 */
public class TestDb {

	/**
	 * PostgreSQL, with pg_attrdef.adsrc and "char" || text given back as PostgreSQL 11 had them
	 * (schema pg11 before pg_catalog in the search path)
	 */
	public static DefaultJdbcTemplate pg() {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		// pg11 is listed before pg_catalog; otherwise PostgreSQL searches pg_catalog first, and
		// the view and operator below would be shadowed. pg.url must carry no query, since one is
		// appended.
		ds.setURL(System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/test") + "?currentSchema=public,pg11,pg_catalog");
		ds.setUser(System.getProperty("pg.user", "root"));
		DefaultJdbcTemplate jt = new DefaultJdbcTemplate(ds);
		jt.execute("create schema if not exists pg11");
		jt.execute("create or replace view pg11.pg_attrdef as select *, pg_get_expr(adbin, adrelid) as adsrc from pg_catalog.pg_attrdef");
		// "char" || unknown, ambiguous since PostgreSQL 14, resolved as PostgreSQL 11 did
		jt.execute("create or replace function pg11.char_concat(\"char\", text) returns text language sql immutable as $$ select $1::text || $2 $$");
		// create operator has no "or replace", so the duplicate_function handler lets the setup
		// run again on a database that already has it.
		jt.execute("do $$ begin create operator pg11.|| (leftarg = \"char\", rightarg = text, function = pg11.char_concat);"
				+ " exception when duplicate_function then null; end $$");
		return jt;
	}

	public static DefaultJdbcTemplate mariadb() throws Exception {
		// User and database come only from the url.
		MariaDbDataSource ds = new MariaDbDataSource(System.getProperty("mariadb.url", "jdbc:mariadb://127.0.0.1:3306/test?user=root"));
		return new DefaultJdbcTemplate((DataSource) ds);
	}
}
