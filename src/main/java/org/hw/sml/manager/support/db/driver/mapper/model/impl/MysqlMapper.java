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

/**
 * MySQL types and DDL
 */
public class MysqlMapper implements DbMapper.Mapper {

	@Override
	public boolean check(TableModel tableModel) {
		return true;
	}

	@Override
	public String showTableDDL(TableModel tableModel) {
		StringBuffer sb = new StringBuffer();
		sb.append("create table ").append(tableModel.getName()).append("(\n");
		List<String> pks = MapUtils.newArrayList();
		Map<String, List<String>> uks = MapUtils.newLinkedCaseInsensitiveMap();
		for (ColumnModel cm : tableModel.getColumnModels()) {
			if (cm.isPk()) {
				pks.add(cm.getName());
			}
			if (cm.isUk()) {
				for (String uname : cm.getUname().split(",")) {
					if (!uks.containsKey(uname)) {
						uks.put(uname, new ArrayList<String>());
					}
					uks.get(uname).add(cm.getName());
				}
			}
			sb.append(columnDefine(cm)).append(",\n");
		}
		if (SmlTools.isNotEmpty(pks)) {
			sb.append("PRIMARY KEY (").append(Strings.join(pks.toArray(new String[0]), ",")).append("),\n");
		}
		for (Map.Entry<String, List<String>> entry : uks.entrySet()) {
			sb.append("UNIQUE KEY ").append(entry.getKey()).append(" (").append(Strings.join(entry.getValue().toArray(new String[0]), ",")).append("),\n");
		}
		return sb.deleteCharAt(sb.length() - 2) + ")";
	}

	private String columnDefine(ColumnModel cm) {
		StringBuilder sb = new StringBuilder(cm.getName()).append(" ").append(toDbType(cm));
		if (!cm.isNullable() && cm.getDefaultValue() == null) {
			sb.append(" not null");
		}
		if (SmlTools.isNotEmpty(cm.getDefaultValue())) {
			sb.append(" default ");
			if (cm.getDataType().isChar()) {
				sb.append("'").append(PostgresqlDbInfo.buildRecordString(cm.getDefaultValue())).append("'");
			} else if (cm.getDataType().isDate() && Arrays.asList("sysdate", "systemtimestamp", "now()", "current_timestamp").contains(cm.getDefaultValue().toLowerCase())) {
				sb.append("current_timestamp");
			} else {
				sb.append(cm.getDefaultValue());
			}
		}
		return sb.toString();
	}

	/**
	 * MySQL keeps comments in the column definition, so each column comment modifies its column
	 */
	@Override
	public List<String> showColumnComment(TableModel tableModel) {
		List<String> result = MapUtils.newArrayList();
		if (tableModel.getNameCn() != null) {
			result.add(new StringBuilder("alter table ").append(tableModel.getName()).append(" comment '")
					.append(PostgresqlDbInfo.buildRecordString(tableModel.getNameCn())).append("'").toString());
		}
		for (ColumnModel cm : tableModel.getColumnModels()) {
			if (SmlTools.isNotEmpty(cm.getNameCn())) {
				result.add(new StringBuilder("alter table ").append(tableModel.getName()).append(" modify column ").append(columnDefine(cm))
						.append(" comment '").append(PostgresqlDbInfo.buildRecordString(cm.getNameCn())).append("'").toString());
			}
		}
		return result;
	}

	@Override
	public boolean check(Column column) {
		String type = column.getType().toLowerCase();
		return type.contains("char") || type.matches("(tiny|small|medium|big)?int(eger)?\\b.*") || type.startsWith("decimal") || type.startsWith("double")
				|| Arrays.asList("text", "longtext", "blob", "longblob", "date", "datetime", "timestamp").contains(type);
	}

	@Override
	public ColumnModel toCm(Column column) {
		String type = column.getType().toLowerCase();
		ColumnModel cm = new ColumnModel();
		cm.setName(column.getId());
		cm.setNameCn(column.getName());
		cm.setNullable(column.nullable() == 1);
		cm.setDefaultValue(column.getDefault_value());
		if (type.contains("varchar")) {
			cm.setDataType(DataType.STRING);
			cm.setLength(Integer.parseInt(RegexUtils.subString(type, "(", ")")));
		} else if (type.contains("char")) {
			cm.setDataType(DataType.CHAR);
			cm.setLength(Integer.parseInt(RegexUtils.subString(type, "(", ")")));
		} else if (type.startsWith("bigint")) {
			cm.setDataType(DataType.LONG);
		} else if (type.contains("int")) {
			cm.setDataType(DataType.INTEGER);
		} else if (type.startsWith("decimal") || type.startsWith("double")) {
			cm.setDataType(DataType.DOUBLE);
			if (type.contains(",")) {
				String[] parts = RegexUtils.subString(type, "(", ")").split(",");
				cm.setLength(Integer.parseInt(parts[0].trim()));
				cm.setPrecision(Integer.parseInt(parts[1].trim()));
			}
		} else if (type.contains("text")) {
			cm.setDataType(DataType.CLOB);
		} else if (type.contains("blob")) {
			cm.setDataType(DataType.BLOB);
		} else if (type.equals("date")) {
			cm.setDataType(DataType.DATE);
		} else {
			cm.setDataType(DataType.TIMESTAMP);
		}
		return cm;
	}

	@Override
	public String toDbType(ColumnModel cm) {
		DataType type = cm.getDataType();
		switch (type) {
		case CHAR:
			return "char(" + (cm.getLength() == 0 ? 32 : cm.getLength()) + ")";
		case STRING:
			return "varchar(" + (cm.getLength() == 0 ? 32 : cm.getLength()) + ")";
		case INTEGER:
			return "int";
		case LONG:
			return "bigint";
		case DOUBLE:
			return "decimal(20," + (cm.getPrecision() == -1 ? 5 : cm.getPrecision()) + ")";
		case NUMBER:
			return cm.getPrecision() > -1 ? "decimal(" + cm.getLength() + "," + cm.getPrecision() + ")" : "bigint";
		case CLOB:
			return "longtext";
		case BLOB:
			return "longblob";
		case DATE:
		case TIMESTAMP:
			return "datetime";
		default:
			return null;
		}
	}
}
