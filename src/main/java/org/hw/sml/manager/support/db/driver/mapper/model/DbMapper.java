/*
 * Turns the live schema of a table into a TableModel by reading table and column metadata through
 * an IDbInfo and converting each column with a database-specific Mapper. Mappers live in a static
 * registry keyed by DbType name, preloaded for Oracle, MySQL and PostgreSQL and extendable through
 * regiestMapper, and createMapper selects one from it. Each DbMapper instance resolves its IDbInfo
 * and Mapper once, in the constructor, from the JdbcTemplate's data source.
 */
package org.hw.sml.manager.support.db.driver.mapper.model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.DbInfoFactory;
import org.hw.sml.manager.support.db.IDbInfo;
import org.hw.sml.manager.support.db.driver.mapper.exception.UnSupportException;
import org.hw.sml.manager.support.db.driver.mapper.model.impl.MysqlMapper;
import org.hw.sml.manager.support.db.driver.mapper.model.impl.OracleMapper;
import org.hw.sml.manager.support.db.driver.mapper.model.impl.PostgresqlMapper;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.model.DbType;
import org.hw.sml.tools.DbTools;
import org.hw.sml.tools.MapUtils;

public class DbMapper {
	/**
	 * Converts one column at a time; check is expected to pass before toCm is used, as
	 * getTableModel does.
	 */
	public interface ColumnMapper {
		String toDbType(ColumnModel cm);

		boolean check(Column column);

		ColumnModel toCm(Column column);
	}

	public interface TableMapper {

		String showTableDDL(TableModel tm);

		boolean check(TableModel tm);

		List<String> showColumnComment(TableModel tableModel);
	}

	public interface Mapper extends TableMapper, ColumnMapper {
	}

	public enum DataType {
		CHAR, STRING, INTEGER, LONG, DOUBLE, NUMBER, CLOB, BLOB, DATE, TIMESTAMP;
		/**
		 * CLOB counts as character data, so code that quotes character defaults treats it the same
		 * way.
		 */
		public boolean isChar() {
			return equals(CHAR) || equals(STRING) || equals(CLOB);
		}

		public boolean isNumber() {
			return Arrays.asList(INTEGER, LONG, DOUBLE, NUMBER).contains(this);
		}

		public boolean isDate() {
			return Arrays.asList(DATE, TIMESTAMP).contains(this);
		}

		/**
		 * Matches constant names without regard to case, so "String" is true while "varchar" is
		 * false.
		 */
		public static boolean contains(String dataTypeStr) {
			for (DataType dataType : values()) {
				if (dataType.name().equalsIgnoreCase(dataTypeStr)) {
					return true;
				}
			}
			return false;
		}
	}

	private static Map<String, Mapper> mappers = MapUtils.newHashMap();
	static {
		mappers.put(DbType.oracle.name(), new OracleMapper());
		mappers.put(DbType.mysql.name(), new MysqlMapper());
		mappers.put(DbType.postgresql.name(), new PostgresqlMapper());
	}

	/**
	 * Adds or replaces the entry under name. Replacing the oracle or mysql entry also changes what
	 * createMapper returns for those types, because those branches read the registry too.
	 */
	public static void regiestMapper(String name, Mapper mapper) {
		mappers.put(name, mapper);
	}

	public static Mapper createMapper(DbType dbType) {
		if (dbType.equals(DbType.oracle)) {
			return mappers.get(DbType.oracle.name());
		} else if (DbTools.isMySql(dbType)) {
			return mappers.get(DbType.mysql.name());
		} else if (mappers.containsKey(dbType.name())) {
			return mappers.get(dbType.name());
		} else {
			throw new RuntimeException(dbType.name() + " not impl!");
		}
	}

	private JdbcTemplate jdbcTemplate;

	private IDbInfo dbInfo;

	private Mapper mapper;

	public DbMapper(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
		init();
	}

	public void init() {
		dbInfo = DbInfoFactory.create(jdbcTemplate);
		mapper = createMapper(DbTools.getDbType(jdbcTemplate.getDataSource()));
	}

	public TableModel getTableModel(String tableName) throws UnSupportException {
		// The filter is an SQL condition handed to dbInfo.tables. Comparing upper-cased names
		// makes the lookup ignore case, and only the first match is used.
		List<org.hw.sml.manager.support.db.model.Table> tables = dbInfo
				.tables(new StringBuilder("upper(t1.table_name)='")
						.append(tableName.toUpperCase()).append("'").toString());
		if (tables.size() > 0) {
			org.hw.sml.manager.support.db.model.Table table = tables.get(0);
			TableModel tm = new TableModel();
			tm.setName(table.getId());
			tm.setNameCn(table.getName());
			tm.setPartition(table.getIsPartition() == null ? false
					: SmlTools.isNotEmpty(table.getIsPartition()));
			// Columns are fetched with the table name exactly as given, not upper-cased.
			List<Column> columns = dbInfo.columns(tableName);
			List<ColumnModel> cms = MapUtils.newArrayList();
			tm.setColumnModels(cms);
			for (Column column : columns) {
				if (mapper.check(column)) {
					cms.add(mapper.toCm(column));
				} else {
					// A single unsupported column fails the whole model, and the message names the
					// table, the column id and its type.
					throw new UnSupportException(
							new StringBuilder(tableName).append(".")
									.append(column.getId()).append(" type[")
									.append(column.getType())
									.append("] not support").toString());
				}
			}
			return tm;
		} else {
			throw new UnSupportException("table " + tableName + " not exists!");
		}
	}

	public Mapper getMapper() {
		return mapper;
	}

}
