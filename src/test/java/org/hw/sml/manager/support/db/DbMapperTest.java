/*
 * Checks DbMapper on PostgreSQL. It reads a table's columns, keys, defaults and comments into a
 * TableModel, and the Mapper for a DbType turns that model back into CREATE TABLE and COMMENT
 * statements. Setup builds sml_m1 with one column of each mapped kind plus a primary key and a
 * two-column unique key, and sml_bad with a boolean column. The PostgreSQL output is replayed into
 * a fresh schema and read back, the MySQL output is run on MariaDB and inspected through
 * information_schema, and the Oracle output is compared only as text.
 */
package org.hw.sml.manager.support.db;

import static org.junit.Assert.*;

import java.util.List;

import org.hw.sml.TestDb;
import org.hw.sml.jdbc.impl.DefaultJdbcTemplate;
import org.hw.sml.manager.support.db.driver.mapper.exception.UnSupportException;
import org.hw.sml.manager.support.db.driver.mapper.model.ColumnModel;
import org.hw.sml.manager.support.db.driver.mapper.model.DbMapper;
import org.hw.sml.manager.support.db.driver.mapper.model.TableModel;
import org.hw.sml.manager.support.db.driver.mapper.model.impl.MysqlMapper;
import org.hw.sml.manager.support.db.driver.mapper.model.impl.OracleMapper;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.model.DbType;
import org.junit.BeforeClass;
import org.junit.Test;

public class DbMapperTest {
	static DefaultJdbcTemplate jt;
	static DbMapper dbMapper;

	@BeforeClass
	public static void table() {
		jt = TestDb.pg();
		// Recreating sml_ddl empty on each run lets postgresqlDdlRunsOnPostgresql create its copy
		// without a name clash.
		jt.execute("drop schema if exists sml_ddl cascade; create schema sml_ddl; drop table if exists public.sml_m1; drop table if exists public.sml_bad");
		// The tests address columns by position: 0 id, 1 code, 2 kind, 3 amount, 4 created, 5
		// body, 6 data, 7 total.
		jt.execute("create table public.sml_m1(id int4, code varchar(20) default 'ab', kind varchar(2) not null, amount numeric,"
				+ " created timestamp default current_timestamp, body text, data bytea, total int8, constraint sml_m1_pk primary key(id), constraint sml_m1_uk unique(code, kind))");
		jt.execute("comment on table public.sml_m1 is '模型'; comment on column public.sml_m1.code is 'the code'");
		// The boolean column is what makes getTableModel refuse this table.
		jt.execute("create table public.sml_bad(id int4, flag boolean, price numeric(10,2))");
		dbMapper = new DbMapper(jt);
	}

	@Test
	public void readsATableModel() throws Exception {
		TableModel tm = dbMapper.getTableModel("public.sml_m1");
		assertEquals("public.sml_m1", tm.getName());
		assertEquals("模型", tm.getNameCn());
		List<ColumnModel> cms = tm.getColumnModels();
		assertEquals(8, cms.size());
		// Index 7 is total, an int8, which is read as LONG.
		assertEquals(DbMapper.DataType.LONG, cms.get(7).getDataType());
		assertTrue(cms.get(0).isPk());
		assertEquals("sml_m1_pk", cms.get(0).getPname());
		assertEquals("ab", cms.get(1).getDefaultValue());
		// kind belongs to sml_m1_uk, so it carries the unique constraint name.
		assertEquals("sml_m1_uk", cms.get(2).getUname());
		assertEquals(DbMapper.DataType.STRING, cms.get(2).getDataType());
		assertEquals(DbMapper.DataType.NUMBER, cms.get(3).getDataType());
		// text maps to CLOB (body) and bytea to BLOB (data).
		assertEquals(DbMapper.DataType.CLOB, cms.get(5).getDataType());
		assertEquals(DbMapper.DataType.BLOB, cms.get(6).getDataType());
	}

	@Test
	public void postgresqlDdlRunsOnPostgresql() throws Exception {
		TableModel tm = dbMapper.getTableModel("public.sml_m1");
		// Only the target name changes, so the DDL recreates the same columns in sml_ddl beside
		// the original.
		tm.setName("sml_ddl.sml_m1");
		jt.execute(dbMapper.getMapper().showTableDDL(tm));
		// Comments come as separate statements and can only run once the table exists.
		for (String comment : dbMapper.getMapper().showColumnComment(tm))
			jt.execute(comment);
		TableModel copy = dbMapper.getTableModel("sml_ddl.sml_m1");
		assertEquals("模型", copy.getNameCn());
		assertEquals("the code", copy.getColumnModels().get(1).getNameCn());
		assertEquals("ab", copy.getColumnModels().get(1).getDefaultValue());
		// Both keys survive the round trip: id is still primary and kind still unique.
		assertTrue(copy.getColumnModels().get(0).isPk() && copy.getColumnModels().get(2).isUk());
	}

	@Test
	public void mysqlDdlRunsOnMariadb() throws Exception {
		TableModel tm = dbMapper.getTableModel("public.sml_m1");
		tm.setName("sml_m1_my");
		// createMapper needs only the DbType, so a model read from PostgreSQL can be written out
		// for MySQL.
		DbMapper.Mapper mysql = DbMapper.createMapper(DbType.mysql);
		assertTrue(mysql instanceof MysqlMapper);
		DefaultJdbcTemplate my = TestDb.mariadb();
		my.execute("drop table if exists sml_m1_my");
		my.execute(mysql.showTableDDL(tm));
		for (String comment : mysql.showColumnComment(tm))
			my.execute(comment);
		List<java.util.Map<String, Object>> cols = my.queryForList(
				"select column_name, column_type, column_key, column_comment from information_schema.columns where table_schema=database() and table_name='sml_m1_my' order by ordinal_position");
		assertEquals("PRI", cols.get(0).get("column_key"));
		assertEquals("the code", cols.get(1).get("column_comment"));
		// amount, read from a numeric column, is created as bigint in MySQL; data becomes
		// longblob.
		assertTrue(cols.get(3).get("column_type").toString().startsWith("bigint"));
		assertEquals("longblob", cols.get(6).get("column_type"));
		Column point = new Column();
		point.setType("point");
		// check returns false for a column type that the MySQL mapper has no mapping for.
		assertFalse(mysql.check(point));
	}

	@Test
	public void oracleDdl() throws Exception {
		TableModel tm = dbMapper.getTableModel("public.sml_m1");
		DbMapper.Mapper oracle = DbMapper.createMapper(DbType.oracle);
		assertTrue(oracle instanceof OracleMapper);
		String ddl = oracle.showTableDDL(tm);
		// varchar becomes varchar2, and the current_timestamp default becomes sysdate. The
		// expected fragments pin the exact newlines and commas of the generated text.
		assertTrue(ddl, ddl.contains("code varchar2(20) default 'ab',\n"));
		assertTrue(ddl, ddl.contains("kind varchar2(2) not null,\n") && ddl.contains("created timestamp default sysdate,"));
		// Constraints come last, primary before unique, with key columns joined by commas and no
		// spaces.
		assertTrue(ddl, ddl.contains("CONSTRAINT sml_m1_pk PRIMARY KEY (id),\nCONSTRAINT sml_m1_uk UNIQUE (code,kind)\n)"));
		// The table comment is the first statement in the list.
		assertEquals("comment on table public.sml_m1 is '模型'", oracle.showColumnComment(tm).get(0));
	}

	@Test
	public void anUnsupportedTypeOrAnUnknownTableIsRefused() {
		// Both tables end in UnSupportException. sml_bad reports its column under the PostgreSQL
		// type name bool, and sml_none does not exist.
		for (String table : new String[] { "public.sml_bad", "public.sml_none" }) {
			try {
				dbMapper.getTableModel(table);
				fail(table);
			} catch (UnSupportException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(table.equals("public.sml_bad") ? "flag type[bool] not support" : "not exists"));
			}
		}
	}
}
