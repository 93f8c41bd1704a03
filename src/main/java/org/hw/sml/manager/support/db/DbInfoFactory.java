package org.hw.sml.manager.support.db;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.impl.DbInfoWrapper;
import org.hw.sml.manager.support.db.impl.PostgresqlDbInfo;
import org.hw.sml.model.DbType;
import org.hw.sml.tools.DbTools;

public class DbInfoFactory {

	/**
	 * the IDbInfo of the data source's database type
	 */
	public static IDbInfo create(JdbcTemplate jdbcTemplate) {
		DbType type = DbTools.getDbType(jdbcTemplate.getDataSource());
		IDbInfo dbInfo;
		if (type.equals(DbType.postgresql))
			dbInfo = new PostgresqlDbInfo();
		else
			throw new RuntimeException(type + " not impl!");
		DbInfoWrapper wrapper = new DbInfoWrapper(dbInfo);
		wrapper.setJdbcTemplate(jdbcTemplate);
		return wrapper;
	}
}
