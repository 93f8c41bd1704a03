/*
 * Converts between PostgreSQL column metadata and the neutral ColumnModel/DataType form, and
 * generates PostgreSQL DDL from a TableModel. check filters the column types that toCm can map,
 * toCm reads type, nullability, default and constraint names, and toDbType maps a model back to a
 * PostgreSQL type, which showTableDDL uses for every column. showColumnComment emits separate
 * comment statements, because the create statement carries none.
 */
package org.hw.sml.manager.support.db.driver.mapper.model.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.db.driver.mapper.model.ColumnModel;
import org.hw.sml.manager.support.db.driver.mapper.model.DbMapper;
import org.hw.sml.manager.support.db.driver.mapper.model.DbMapper.DataType;
import org.hw.sml.manager.support.db.driver.mapper.model.TableModel;
import org.hw.sml.manager.support.db.impl.PostgresqlDbInfo;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;
import org.hw.sml.tools.Strings;

public class PostgresqlMapper implements DbMapper.Mapper {

	@Override
	public boolean check(TableModel tableModel) {

		return true;
	}

	@Override
	public String showTableDDL(TableModel tableModel) {
		StringBuffer sb = new StringBuffer();
		sb.append("create table ").append(tableModel.getName()).append("(\n");
		String pkName = null;
		List<String> pks = MapUtils.newArrayList();
		// Holds unique constraints grouped by name, each listing its columns in table order. A
		// column that belongs to several constraints carries their names comma-separated in uname.
		Map<String, List<String>> uks = MapUtils.newLinkedCaseInsensitiveMap();
		for (int i = 0; i < tableModel.getColumnModels().size(); i++) {
			ColumnModel cm = tableModel.getColumnModels().get(i);
			if (cm.isPk()) {
				pks.add(cm.getName());
				// The constraint takes its name from the first primary-key column. If that column
				// has no name, a timestamp-based name is generated, and later key columns cannot
				// change it.
				pkName = pkName == null ? cm.getPname() : pkName;
				pkName = pkName == null ? "pk_" + String.valueOf(System.currentTimeMillis()) : pkName;
			}
			if (cm.isUk()) {
				for (String uname : cm.getUname().split(",")) {
					if (!uks.containsKey(uname)) {
						uks.put(uname, new ArrayList<String>());
					}
					uks.get(uname).add(cm.getName());
				}
			}
			sb.append(cm.getName()).append(" ").append(toDbType(cm));
			// A column with any non-null default is left nullable in the DDL, even when the model
			// marks it not nullable.
			if (!cm.isNullable() && cm.getDefaultValue() == null) {
				sb.append(" not null");
			}
			if (SmlTools.isNotEmpty(cm.getDefaultValue())) {
				sb.append(" default ");
				if (cm.getDataType().isChar()) {
					// Character defaults are quoted and passed through buildRecordString. For date
					// types the words sysdate and systemtimestamp become current_timestamp, and
					// any other value is written unquoted.
					sb.append("'").append(PostgresqlDbInfo.buildRecordString(cm.getDefaultValue())).append("'");
				} else if (cm.getDataType().isDate()) {
					if (Arrays.asList("sysdate", "systemtimestamp").contains(cm.getDefaultValue())) {
						sb.append("current_timestamp");
					} else {
						sb.append(cm.getDefaultValue());
					}
				} else {
					sb.append(cm.getDefaultValue());
				}
			}
			sb.append(",\n");
		}
		if (SmlTools.isNotEmpty(pks)) {
			sb.append("CONSTRAINT ").append(pkName).append(" PRIMARY KEY (").append(Strings.join(pks.toArray(new String[0]), ",")).append("),\n");
		}
		if (SmlTools.isNotEmpty(uks)) {
			for (Map.Entry<String, List<String>> entry : uks.entrySet()) {
				sb.append("CONSTRAINT ").append(entry.getKey()).append(" UNIQUE  (").append(Strings.join(entry.getValue().toArray(new String[0]), ",")).append("),\n");
			}
		}
		// drop the trailing comma before closing the statement
		return sb.deleteCharAt(sb.length() - 2) + ")";
	}

	@Override
	public List<String> showColumnComment(TableModel tableModel) {
		List<String> result = MapUtils.newArrayList();
		// 表注释
		if (tableModel.getNameCn() != null) {
			result.add(new StringBuilder("comment on table ").append(tableModel.getName()).append(" is '")
					.append(PostgresqlDbInfo.buildRecordString(tableModel.getNameCn())).append("'").toString());
		}
		// 字段注释
		for (ColumnModel cm : tableModel.getColumnModels()) {
			if (SmlTools.isNotEmpty(cm.getNameCn())) {
				result.add(new StringBuilder("comment on column ").append(tableModel.getName()).append(".").append(cm.getName()).append(" is '")
						.append(PostgresqlDbInfo.buildRecordString(cm.getNameCn())).append("'").toString());
			}
		}
		return result;
	}

	@Override
	public boolean check(Column column) {
		String type = column.getType().toLowerCase();
		// Accepted types are names containing varchar or starting with char, int or timestamp,
		// plus the exact names text, bytea, smallint, integer, bigint, decimal and numeric. A
		// parenthesised form such as "numeric(10,2)" matches none of these.
		return type.contains("varchar") || type.startsWith("char") || type.startsWith("int") || type.startsWith("timestamp")
				|| Arrays.asList("text", "bytea").contains(type) || Arrays.asList("smallint","integer","bigint","decimal","numeric").contains(type);
	}

	@Override
	public ColumnModel toCm(Column column) {
		String type = column.getType().toLowerCase();
		ColumnModel cm = new ColumnModel();
		cm.setName(column.getId());
		cm.setNameCn(column.getName());
		cm.setNullable(column.nullable() == 1);
		// constraint_type holds comma-separated parts such as "p:pk_t,u:uk_a". A "p:" part puts
		// the column in the primary key, and any "u:" part makes it unique.
		cm.setPk(column.getConstraint_type() == null ? false : pkName(column.getConstraint_type()) != null);
		cm.setUk(column.getConstraint_type() == null ? false : ukNames(column.getConstraint_type()).length > 0);
		// strip the surrounding quotes of a literal default such as 'abc'::character varying
		cm.setDefaultValue(
				column.getDefault_value() != null && column.getDefault_value().split("::")[0].startsWith("'") ? column.getDefault_value().substring(1, column.getDefault_value().split("::")[0].length() - 1)
						: column.getDefault_value());
		if (cm.isPk()) {
			cm.setPname(pkName(column.getConstraint_type()));
		}
		if (cm.isUk()) {
			cm.setUname(Strings.join(ukNames(column.getConstraint_type()), ","));
		}
		// varchar must be tested before char, which it contains. The length comes from the
		// parentheses, so "varchar(50)" gives STRING with length 50.
		if (type.contains("varchar")) {
			cm.setDataType(DataType.STRING);
			cm.setLength(Integer.parseInt(RegexUtils.subString(type, "(", ")")));
		} else if (type.contains("char")) {
			cm.setDataType(DataType.CHAR);
			cm.setLength(Integer.parseInt(RegexUtils.subString(type, "(", ")")));
		} else if (type.startsWith("numeric") || type.startsWith("decimal")) {
			// A scale makes the type DOUBLE, so "numeric(10,2)" gives length 10 and precision 2.
			// Without a comma the type becomes NUMBER, and no length or precision is set.
			if (type.contains(",")) {
				cm.setDataType(DataType.DOUBLE);
				String[] parts = RegexUtils.subString(type, "(", ")").split(",");
				cm.setLength(Integer.parseInt(parts[0]));
				cm.setPrecision(Integer.parseInt(parts[1]));
			} else {
				cm.setDataType(DataType.NUMBER);
			}
		} else if (type.contains("timestamp")) {
			cm.setDataType(DataType.TIMESTAMP);
		} else {
			if (type.equals("text")) {
				cm.setDataType(DataType.CLOB);
			} else if (type.equals("bytea")) {
				cm.setDataType(DataType.BLOB);
			} else {
				// int8 must be tested before the startsWith("int") branch, which would otherwise
				// make it INTEGER. A type that matches no branch gets no data type set here.
				if (type.equals("bigint") || type.equals("int8")) {
					cm.setDataType(DataType.LONG);
				} else if (type.startsWith("int") || type.equals("smallint")) {
					cm.setDataType(DataType.INTEGER);
				}
			}
		}
		return cm;
	}

	@Override
	public String toDbType(ColumnModel cm) {
		DataType type = cm.getDataType();
		if (type.equals(DataType.CHAR)) {
			// A length of 0 falls back to 32, so an unsized CHAR becomes char(32).
			return new StringBuilder("char(").append(cm.getLength() == 0 ? 32 : cm.getLength()).append(")").toString();
		}
		if (type.equals(DataType.STRING)) {
			return new StringBuilder("varchar(").append(cm.getLength() == 0 ? 32 : cm.getLength()).append(")").toString();
		}
		if (type.equals(DataType.INTEGER)) {
			return "integer";
		}
		if (type.equals(DataType.BLOB)) {
			return "bytea";
		}
		if (type.equals(DataType.CLOB)) {
			return "text";
		}
		if (type.equals(DataType.LONG)) {
			return "bigint";
		}
		if (type.equals(DataType.DOUBLE)) {
			// The length is fixed at 20, and a precision of -1 means unset and gives 5, so the
			// result is numeric(20,5).
			return new StringBuilder("numeric(20,").append(cm.getPrecision() == -1 ? 5 : cm.getPrecision()).append(")").toString();
		}
		if (type.equals(DataType.DATE)) {
			return "timestamp";
		}
		if (type.equals(DataType.TIMESTAMP)) {
			return "timestamp";
		}
		if (type.equals(DataType.NUMBER)) {
			// A NUMBER with a precision keeps numeric(length,precision), so 10 and 2 give
			// numeric(10,2); without one it maps to bigint.
			if (cm.getPrecision() > -1) {
				return new StringBuilder("numeric(").append(cm.getLength()).append(",").append(cm.getPrecision()).append(")").toString();
			} else {
				return "bigint";
			}
		}
		return null;
	}

	private String pkName(String constraintType) {
		for (String part : constraintType.split(",")) {
			if (part.startsWith("p:")) {
				// Splitting with a limit of 2 keeps any later colons in the name, and only the
				// first "p:" part counts.
				return part.split(":", 2)[1];
			}
		}
		return null;
	}

	private String[] ukNames(String constraintType) {
		List<String> result = MapUtils.newArrayList();
		for (String part : constraintType.split(",")) {
			if (part.startsWith("u:")) {
				// Every "u:" part is collected in order. With none the array is empty, which toCm
				// reads as not unique.
				result.add(part.split(":", 2)[1]);
			}
		}
		return result.toArray(new String[0]);
	}

}
