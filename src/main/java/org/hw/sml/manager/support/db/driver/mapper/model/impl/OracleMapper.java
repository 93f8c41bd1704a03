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
 * Oracle types and DDL
 */
public class OracleMapper implements DbMapper.Mapper {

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
		Map<String, List<String>> uks = MapUtils.newLinkedCaseInsensitiveMap();
		for (ColumnModel cm : tableModel.getColumnModels()) {
			if (cm.isPk()) {
				pks.add(cm.getName());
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
			// Oracle puts the default before the not-null constraint
			if (SmlTools.isNotEmpty(cm.getDefaultValue())) {
				sb.append(" default ");
				if (cm.getDataType().isChar()) {
					sb.append("'").append(PostgresqlDbInfo.buildRecordString(cm.getDefaultValue())).append("'");
				} else if (cm.getDataType().isDate() && Arrays.asList("sysdate", "systemtimestamp", "now()", "current_timestamp").contains(cm.getDefaultValue().toLowerCase())) {
					sb.append("sysdate");
				} else {
					sb.append(cm.getDefaultValue());
				}
			}
			if (!cm.isNullable() && cm.getDefaultValue() == null) {
				sb.append(" not null");
			}
			sb.append(",\n");
		}
		if (SmlTools.isNotEmpty(pks)) {
			sb.append("CONSTRAINT ").append(pkName).append(" PRIMARY KEY (").append(Strings.join(pks.toArray(new String[0]), ",")).append("),\n");
		}
		for (Map.Entry<String, List<String>> entry : uks.entrySet()) {
			sb.append("CONSTRAINT ").append(entry.getKey()).append(" UNIQUE (").append(Strings.join(entry.getValue().toArray(new String[0]), ",")).append("),\n");
		}
		return sb.deleteCharAt(sb.length() - 2) + ")";
	}

	/**
	 * Oracle writes comments as PostgreSQL does
	 */
	@Override
	public List<String> showColumnComment(TableModel tableModel) {
		return new PostgresqlMapper().showColumnComment(tableModel);
	}

	@Override
	public boolean check(Column column) {
		String type = column.getType().toLowerCase();
		return type.contains("char") || type.startsWith("number") || type.startsWith("integer") || type.startsWith("timestamp")
				|| Arrays.asList("date", "clob", "nclob", "blob").contains(type);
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
		} else if (type.startsWith("number") || type.startsWith("integer")) {
			String args = RegexUtils.subString(type, "(", ")");
			if (args != null && args.contains(",") && !args.endsWith(",0")) {
				cm.setDataType(DataType.DOUBLE);
				cm.setLength(Integer.parseInt(args.split(",")[0].trim()));
				cm.setPrecision(Integer.parseInt(args.split(",")[1].trim()));
			} else {
				cm.setDataType(DataType.NUMBER);
			}
		} else if (type.contains("clob")) {
			cm.setDataType(DataType.CLOB);
		} else if (type.equals("blob")) {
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
		switch (cm.getDataType()) {
		case CHAR:
			return "char(" + (cm.getLength() == 0 ? 32 : cm.getLength()) + ")";
		case STRING:
			return "varchar2(" + (cm.getLength() == 0 ? 32 : cm.getLength()) + ")";
		case INTEGER:
			return "number(10)";
		case LONG:
			return "number(19)";
		case DOUBLE:
			return "number(20," + (cm.getPrecision() == -1 ? 5 : cm.getPrecision()) + ")";
		case NUMBER:
			return cm.getPrecision() > -1 ? "number(" + cm.getLength() + "," + cm.getPrecision() + ")" : "number";
		case CLOB:
			return "clob";
		case BLOB:
			return "blob";
		case DATE:
			return "date";
		case TIMESTAMP:
			return "timestamp";
		default:
			return null;
		}
	}
}
