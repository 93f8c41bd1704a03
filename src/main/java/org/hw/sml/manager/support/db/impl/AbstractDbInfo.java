/*
 * Gives database metadata readers a common base: subclasses implement the generic tables and
 * columns queries, and this class derives the lowercase-key map variants and the model-typed
 * variants from them. setJdbcTemplate must be called before any query, because every query goes
 * through jt.
 */
package org.hw.sml.manager.support.db.impl;

import java.util.List;
import java.util.Map;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.IDbInfo;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.manager.support.db.model.Table;
import org.hw.sml.tools.MapUtils;

public abstract class AbstractDbInfo implements IDbInfo {
	
	protected JdbcTemplate jt;

	public void setJdbcTemplate(JdbcTemplate jt) {
		this.jt = jt;
	}
	
	//tables
	public abstract <T> List<T> tables(String tableSqlLike,Class<T> t);
	
	//columns
	public abstract <T> List<T> columns(String tableName,Class<T> t);
	
	public List<Map<String, Object>> getTables(String tableSqlLike) {
		return MapUtils.toLowerCaseForKey(tables(tableSqlLike, Map.class));
	}
	public List<Table> tables(String tableSqlLike) {
		return tables(tableSqlLike, Table.class);
	}
	
	public List<Map<String, Object>> getColumns(String tableName) {
		return MapUtils.toLowerCaseForKey(columns(tableName, Map.class));
	}

	public List<Column> columns(String tableName) {
		return columns(tableName, Column.class);
	}
	@Override
	public List<String> getFunction(String type) {
		// Runs the subclass's getFunctionSql text with type as its only bind parameter and returns
		// one string per row.
		return  jt.queryForList(getFunctionSql(),String.class, type);
	}
	
	/**
	 * When end is true, each line gets a newline and the final trim removes the last one, so [a,
	 * b] gives "a\nb".
	 */
	public static String listToString(List<String> lines,boolean end) {
		StringBuffer sb=new StringBuffer();
		for (String line : lines) {
			sb.append(line);
			if(end)sb.append("\n");
		}
		return sb.toString().trim();
	}
}
