/*
 * Checks the PostgreSQL IDbInfo that DbInfoFactory builds. It lists tables and columns with types,
 * keys, nullability, defaults and comments, and it writes CREATE TABLE, CREATE VIEW and INSERT
 * text that rebuilds the objects; it also sets comments and reads function source. Setup runs
 * once: sml_t1 gets one row that covers a quote, a null, a numeric, a millisecond timestamp and
 * bytea, plus a view over it and a function. The DDL test copies the table into sml_copy.
 */
package org.hw.sml.manager.support.db;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.hw.sml.TestDb;
import org.hw.sml.jdbc.impl.DefaultJdbcTemplate;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.manager.support.db.model.Table;
import org.junit.BeforeClass;
import org.junit.Test;

public class PostgresqlDbInfoTest {
	static DefaultJdbcTemplate jt;
	static IDbInfo dbInfo;

	@BeforeClass
	public static void tables() {
		jt = TestDb.pg();
		jt.execute("drop schema if exists sml_copy cascade; create schema sml_copy");
		// The view is dropped before the table because it depends on it.
		jt.execute("drop view if exists public.sml_v1; drop table if exists public.sml_t1");
		jt.execute("create table public.sml_t1(id int4 primary key, code varchar(20) unique, name varchar(50) not null, amount numeric(10,2),"
				+ " created timestamp(3), note text default 'n/a', data bytea)");
		// The doubled quote is SQL escaping; getName must hand back the single quote.
		jt.execute("comment on table public.sml_t1 is 'sample''s table'; comment on column public.sml_t1.code is '编码'");
		// The row holds an embedded quote, an explicit null that overrides the note default, a
		// timestamp with milliseconds and bytea bytes in hex form.
		jt.execute("insert into public.sml_t1 values(1, 'c1', 'it''s', 12.50, '2024-03-14 10:37:25.250', null, '\\x0102')");
		jt.execute("create view public.sml_v1 as select id, code from public.sml_t1 where id > 0");
		jt.execute("create or replace function public.sml_f1() returns int language plpgsql as $$ begin return 41 + 1; end $$");
		dbInfo = DbInfoFactory.create(jt);
	}

	@Test
	public void readsTablesAndColumns() {
		// tables takes a raw SQL condition over alias t1, where table_name is in schema.table
		// form.
		List<Table> tables = dbInfo.tables("t1.table_name in ('public.sml_t1', 'public.sml_v1')");
		assertEquals(2, tables.size());
		Table t1 = dbInfo.tables("t1.table_name='public.sml_t1'").get(0);
		assertEquals("public.sml_t1", t1.getId());
		assertEquals("sample's table", t1.getName());
		assertEquals("BASE TABLE", t1.getType());
		List<Column> columns = dbInfo.columns("public.sml_t1");
		assertEquals(7, columns.size());
		Column id = columns.get(0), code = columns.get(1), name = columns.get(2), amount = columns.get(3), note = columns.get(5);
		assertEquals("int4", id.getType());
		// The constraint is reported as a letter and the constraint name: p for primary, u for
		// unique.
		assertEquals("p:sml_t1_pkey", id.getConstraint_type());
		assertEquals("u:sml_t1_code_key", code.getConstraint_type());
		assertEquals("varchar(20)", code.getType());
		// getName returns the column comment, not the column name.
		assertEquals("编码", code.getName());
		// nullable gives 0 for a not-null column and 1 otherwise.
		assertEquals(0, name.nullable());
		assertEquals(1, amount.nullable());
		assertEquals("numeric(10,2)", amount.getType());
		assertEquals("'n/a'::text", note.getDefault_value());
		// getColumns returns the raw row maps, where id holds the column name.
		Map<String, Object> row = dbInfo.getColumns("public.sml_t1").get(1);
		assertEquals("code", row.get("id"));
		assertEquals("public.sml_v1", dbInfo.getTables("t1.table_name='public.sml_v1'").get(0).get("id"));
	}

	@Test
	public void showCreateTableMakesTheSameTableAgain() throws Exception {
		String ddl = dbInfo.showCreateTable("public.sml_t1");
		// The generated DDL states null explicitly and repeats the default as PostgreSQL reports
		// it, cast included.
		assertTrue(ddl, ddl.contains("note text null default 'n/a'::text"));
		// An unqualified upper-case name is written into the comment statement as given.
		assertTrue(dbInfo.showCreateTable("SML_T1").contains("comment on table SML_T1 is"));
		// Swapping the schema prefix is enough to create the copy, because the generated text
		// refers to the table only as public.sml_t1.
		jt.execute(ddl.replace("public.sml_t1", "sml_copy.sml_t1"));
		List<Column> copy = dbInfo.columns("sml_copy.sml_t1");
		List<Column> ori = dbInfo.columns("public.sml_t1");
		for (int i = 0; i < ori.size(); i++) {
			assertEquals(ori.get(i).getType(), copy.get(i).getType());
			assertEquals(ori.get(i).getNullable(), copy.get(i).getNullable());
			assertEquals(ori.get(i).getConstraint_type(), copy.get(i).getConstraint_type());
			assertEquals(ori.get(i).getName(), copy.get(i).getName());
		}
		assertEquals("sample's table", dbInfo.tables("t1.table_name='sml_copy.sml_t1'").get(0).getName());

		// createRecord reads from a positioned ResultSet, so the row comes through a raw JDBC
		// connection; the connection is closed only after createRecord has read the row.
		Connection conn = jt.getDataSource().getConnection();
		ResultSet rs = conn.createStatement().executeQuery("select * from public.sml_t1");
		rs.next();
		String insert = dbInfo.createRecord("sml_copy.sml_t1", rs);
		conn.close();
		// Quotes come out doubled and the null note comes out as a literal null.
		assertTrue(insert, insert.contains("'it''s'") && insert.contains(",null,"));
		jt.execute(insert);
		// row_to_json compares every column as text, so the timestamp and the bytea must match
		// exactly too.
		assertEquals(jt.queryForList("select row_to_json(t)::text from public.sml_t1 t"), jt.queryForList("select row_to_json(t)::text from sml_copy.sml_t1 t"));
	}

	@Test
	public void viewsCommentsAndFunctions() {
		String view = dbInfo.showCreateView("public.sml_v1");
		assertTrue(view.startsWith("create or replace view public.sml_v1 as"));
		jt.execute(view);
		// With a column name this sets the column comment; with null it sets the table comment.
		dbInfo.comment("public.sml_t1", "note", "备注");
		dbInfo.comment("public.sml_t1", null, "renamed");
		assertEquals("备注", dbInfo.columns("public.sml_t1").get(5).getName());
		assertEquals("renamed", dbInfo.tables("t1.table_name='public.sml_t1'").get(0).getName());
		// getFunction lists the functions by qualified name, and showFunction returns the body
		// source.
		assertTrue(dbInfo.getFunction("function").contains("public.sml_f1"));
		assertTrue(dbInfo.showFunction("function", "public.sml_f1").contains("return 41 + 1"));
		assertEquals(Integer.valueOf(42), jt.queryForObject("select public.sml_f1()", Integer.class));
	}
}
