/*
 * Exercises DelegatedSqlMarkupAbstractTemplate against PostgreSQL. For the default commonfile
 * table and for a copy named through tableName, it inserts a row with the update markup, reads it
 * back with the query markup and checks it with plain SQL. It then deletes the row the same way
 * and confirms it is gone. Last, it checks that a tableName which is not an identifier is refused.
 */
package org.hw.sml.core;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Map;

import org.hw.sml.TestDb;
import org.hw.sml.jdbc.impl.DefaultJdbcTemplate;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.Maps;
import org.junit.Test;

public class DelegatedSqlMarkupTest {

	/**
	 * Also used by FileServerTest: reads the schema script from the classpath as UTF-8 and sends
	 * the whole script in one execute call.
	 */
	public static void schema(DefaultJdbcTemplate jt) throws Exception {
		InputStream is = DelegatedSqlMarkupTest.class.getClassLoader().getResourceAsStream("sml/upms-commonfile-schema.sql");
		jt.execute(new String(IOUtils.toBytes(is, "utf-8"), "utf-8"));
	}

	@Test
	public void insertsQueriesAndDeletesInTheDefaultAndANamedTable() throws Exception {
		DefaultJdbcTemplate jt = TestDb.pg();
		schema(jt);
		// LIKE ... INCLUDING ALL copies the columns, defaults and constraints of upms_commonfile,
		// so the second table accepts the same markup.
		jt.execute("create table if not exists sml_files_b (like upms_commonfile including all)");
		DelegatedSqlMarkupAbstractTemplate t = new DelegatedSqlMarkupAbstractTemplate();
		t.setJdbcTemplate(jt);
		// With null, tableName stays unset and the markup works on upms_commonfile; the second
		// pass sends every statement to sml_files_b.
		for (String table : new String[] { null, "sml_files_b" }) {
			String id = "sql-" + System.nanoTime();
			// The quote in the file name checks that values survive the markup intact. file_size
			// goes in as the string 12 and is asserted back as the Long 12.
			Map<String, String> file = Maps.newMap("id", id, "file_name", "a'b.pdf", "file_url", "d/x.pdf", "file_size", "12", "tableName", table);
			assertEquals(1, t.update("upms-comonfiles-update", file));
			Map<String, Object> row = t.query("upms-commonfiles-qry", Maps.newMap("id", id, "tableName", table)).get(0);
			assertEquals("a'b.pdf", row.get("file_name"));
			assertEquals(12L, row.get("file_size"));
			assertEquals(1, jt.queryForList("select id from " + (table == null ? "upms_commonfile" : table) + " where id=?", id).size());
			// The same update markup deletes instead of inserting when opType is delete.
			assertEquals(1, t.update("upms-comonfiles-update", Maps.newMap("opType", "delete", "id", id, "tableName", table)));
			assertTrue(t.query("upms-commonfiles-qry", Maps.newMap("id", id, "tableName", table)).isEmpty());
		}
		try {
			t.query("upms-commonfiles-qry", Maps.newMap("id", "x", "tableName", "a;drop table b"));
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("not an identifier"));
		}
	}
}
