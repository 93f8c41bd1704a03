package org.hw.sml.jdbc.impl;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;

public class DefaultJdbcTemplate implements JdbcTemplate {
	private DataSource dataSource;

	public DefaultJdbcTemplate() {
	}

	public DefaultJdbcTemplate(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public List<Map<String, Object>> queryForList(String sql, Object... params) {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			PreparedStatement ps = prepare(conn, sql, params);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> result = MapUtils.newArrayList();
			while (rs.next()) {
				Map<String, Object> row = MapUtils.newLinkedHashMap();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnLabel(i), getResultSetValue(rs, i));
				result.add(row);
			}
			rs.close();
			ps.close();
			return result;
		} catch (SQLException e) {
			throw new RuntimeException("sql [" + sql + "] error [" + e.getMessage() + "]", e);
		} finally {
			close(conn);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> queryForList(String sql, Class<T> t, Object... params) {
		List<Map<String, Object>> rows = queryForList(sql, params);
		if (Map.class.isAssignableFrom(t))
			return (List<T>) rows;
		List<T> result = MapUtils.newArrayList();
		boolean simple = ClassUtil.isString(t) || Number.class.isAssignableFrom(t) || ClassUtil.isDate(t) || ClassUtil.isBoolean(t) || t.isPrimitive();
		for (Map<String, Object> row : rows) {
			try {
				if (simple)
					result.add((T) ClassUtil.convertValueToRequiredType(row.values().iterator().next(), t));
				else
					result.add(ClassUtil.mapToBean(row, t));
			} catch (Exception e) {
				throw new RuntimeException("map row to [" + t + "] error [" + e + "]", e);
			}
		}
		return result;
	}

	public <T> T queryForObject(String sql, Class<T> t, Object... params) {
		List<T> result = queryForList(sql, t, params);
		return result.isEmpty() ? null : result.get(0);
	}

	public int update(String sql, Object... params) {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			PreparedStatement ps = prepare(conn, sql, params);
			int result = ps.executeUpdate();
			ps.close();
			return result;
		} catch (SQLException e) {
			throw new RuntimeException("sql [" + sql + "] error [" + e.getMessage() + "]", e);
		} finally {
			close(conn);
		}
	}

	public void execute(String sql) {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			Statement st = conn.createStatement();
			st.execute(sql);
			st.close();
		} catch (SQLException e) {
			throw new RuntimeException("sql [" + sql + "] error [" + e.getMessage() + "]", e);
		} finally {
			close(conn);
		}
	}

	private PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			Object param = params[i];
			if (param instanceof Date && !(param instanceof java.sql.Timestamp))
				param = new java.sql.Timestamp(((Date) param).getTime());
			ps.setObject(i + 1, param);
		}
		return ps;
	}

	private static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Blob as byte[], Clob as String, timestamps as Date
	 */
	public static Object getResultSetValue(ResultSet rs, int index) throws SQLException {
		Object obj = rs.getObject(index);
		if (obj instanceof Blob) {
			Blob blob = (Blob) obj;
			return blob.getBytes(1, (int) blob.length());
		}
		if (obj instanceof Clob) {
			Clob clob = (Clob) obj;
			return clob.getSubString(1, (int) clob.length());
		}
		if (obj instanceof java.sql.Timestamp || obj instanceof java.sql.Date)
			return new Date(((Date) obj).getTime());
		return obj;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
