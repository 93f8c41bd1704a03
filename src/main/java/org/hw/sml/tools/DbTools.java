/*
 * Picks the database type from a live connection's metadata, and writes a Date as a literal that
 * type's SQL accepts. Only oracle and postgresql get conversion functions.
 */
package org.hw.sml.tools;

import java.sql.Connection;
import java.util.Date;

import javax.sql.DataSource;

import org.hw.sml.model.DbType;

public class DbTools {

	/**
	 * from the connection's url, else its product name
	 */
	public static DbType getDbType(DataSource dataSource) {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			// A DbType matches when its name() occurs in this lower-cased text, and the first one
			// in declaration order wins.
			String text = (conn.getMetaData().getURL() + " " + conn.getMetaData().getDatabaseProductName()).toLowerCase();
			for (DbType dbType : DbType.values()) {
				if (text.contains(dbType.name()))
					return dbType;
			}
			// Checked only after every DbType name has failed, so a MariaDB connection is handled
			// as mysql.
			if (text.contains("mariadb"))
				return DbType.mysql;
			throw new RuntimeException("dbType of [" + text + "] not support");
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		} finally {
			// The connection is always closed, and a failure while closing is ignored so it cannot
			// hide the result or the first exception.
			if (conn != null)
				try {
					conn.close();
				} catch (Exception e) {
				}
		}
	}

	public static boolean isMySql(DbType dbType) {
		return DbType.mysql.equals(dbType);
	}

	/**
	 * the date as a sql literal of that database
	 */
	public static String getDateFormat(Date date, DbType dbType) {
		String time = DateTools.getFormatTime(date, "yyyy-MM-dd HH:mm:ss");
		if (DbType.oracle.equals(dbType))
			return "to_date('" + time + "','yyyy-mm-dd hh24:mi:ss')";
		if (DbType.postgresql.equals(dbType))
			return "to_timestamp('" + DateTools.getFormatTime(date, "yyyy-MM-dd HH:mm:ss.SSS") + "','yyyy-mm-dd hh24:mi:ss.ms')";
		return "'" + time + "'";
	}
}
