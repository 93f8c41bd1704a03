package org.hw.sml.jdbc;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public interface JdbcTemplate {

	List<Map<String, Object>> queryForList(String sql, Object... params);

	/**
	 * maps for Map, the first column for simple types, beans otherwise
	 */
	<T> List<T> queryForList(String sql, Class<T> t, Object... params);

	<T> T queryForObject(String sql, Class<T> t, Object... params);

	int update(String sql, Object... params);

	void execute(String sql);

	DataSource getDataSource();
}
