package org.hw.sml.manager.support.db;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.manager.support.db.model.Table;

/**
 * 数据库元数据与DDL
 */
public interface IDbInfo {

	void setJdbcTemplate(JdbcTemplate jt);

	List<Map<String, Object>> getTables(String tableSqlLike);

	List<Table> tables(String tableSqlLike);

	List<String> getFunction(String type);

	String getFunctionSql();

	String showFunction(String type, String name);

	List<Map<String, Object>> getColumns(String tableName);

	List<Column> columns(String tableName);

	String showCreateTable(String tableName);

	String createTablePre(String tableName);

	String createTableRecordPre(String tableName);

	String createRecord(String tableName, ResultSet rs) throws Exception;

	String createRecordEnd(String tableName);

	String showCreateViewPre(String viewName);

	String showCreateView(String viewName);

	void comment(String tableName, String columnName, String comment);

	Map<String, String> findSpByTables(String[] tables);
}
