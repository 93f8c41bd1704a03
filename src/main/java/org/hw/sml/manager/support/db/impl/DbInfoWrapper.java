/*
 * Passes every IDbInfo call unchanged to the instance given to the constructor, and keeps no state
 * besides that reference. setJdbcTemplate is passed on too, so the template is set on the wrapped
 * object. Results, exceptions and side effects are exactly those of the wrapped instance.
 */
package org.hw.sml.manager.support.db.impl;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.IDbInfo;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.manager.support.db.model.Table;

public class DbInfoWrapper implements IDbInfo {
	
	/**
	 * Must be non-null, because every method dereferences it without a check.
	 */
	private IDbInfo dbInfo;

	public DbInfoWrapper(IDbInfo dbInfo) {
		this.dbInfo = dbInfo;
	}

	public void setJdbcTemplate(JdbcTemplate jt) {
		dbInfo.setJdbcTemplate(jt);
	}

	public List<Map<String, Object>> getTables(String tableSqlLike) {
		return dbInfo.getTables(tableSqlLike);
	}

	public List<Table> tables(String tableSqlLike) {
		return dbInfo.tables(tableSqlLike);
	}

	public List<String> getFunction(String type) {
		return dbInfo.getFunction(type);
	}

	public String getFunctionSql() {
		return dbInfo.getFunctionSql();
	}

	public String showFunction(String type, String name) {
		return dbInfo.showFunction(type, name);
	}

	public List<Map<String, Object>> getColumns(String tableName) {
		return dbInfo.getColumns(tableName);
	}

	public List<Column> columns(String tableName) {
		return dbInfo.columns(tableName);
	}

	public String showCreateTable(String tableName) {
		return dbInfo.showCreateTable(tableName);
	}

	public String createTablePre(String tableName) {
		return dbInfo.createTablePre(tableName);
	}

	public String createTableRecordPre(String tableName) {
		return dbInfo.createTableRecordPre(tableName);
	}

	/**
	 * Any exception the wrapped instance throws while reading the current row reaches the caller
	 * unchanged.
	 */
	public String createRecord(String tableName, ResultSet rs) throws Exception {
		return dbInfo.createRecord(tableName, rs);
	}

	public String createRecordEnd(String tableName) {
		return dbInfo.createRecordEnd(tableName);
	}

	public String showCreateViewPre(String viewName) {
		return dbInfo.showCreateViewPre(viewName);
	}

	public String showCreateView(String viewName) {
		return dbInfo.showCreateView(viewName);
	}

	/**
	 * Any statement this call issues is run by the wrapped instance, not by the wrapper.
	 */
	public void comment(String tableName, String columnName, String comment) {
		dbInfo.comment(tableName, columnName, comment);
	}

	public Map<String, String> findSpByTables(String[] tables) {
		return dbInfo.findSpByTables(tables);
	}
	
	

}
