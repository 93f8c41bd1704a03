/*
 * Reads PostgreSQL catalog tables to list tables, views and columns, and to generate DDL and
 * INSERT scripts. columns joins pg_attribute, pg_type, pg_attrdef and pg_description, then tags
 * each column with the primary and unique constraints it belongs to. showCreateTable turns those
 * tags into a create statement, ALTER TABLE unique constraints and comment statements. Names given
 * as schema.table are split at the first dot, and public is the default schema. String values
 * placed into generated SQL have their single quotes doubled by buildRecordString.
 */
package org.hw.sml.manager.support.db.impl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.jdbc.impl.DefaultJdbcTemplate;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.manager.support.db.model.Table;
import org.hw.sml.model.DbType;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.DbTools;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Strings;

public class PostgresqlDbInfo extends AbstractDbInfo {
	
	
	/**
	 * An empty filter becomes 1=1 so the where clause matches every row. Any t1.table_name in the
	 * filter is rewritten to the schema-qualified name, so t1.table_name='public.users' compares
	 * against schema.table.
	 */
	public <T> List<T> tables(String tableSqlLike,Class<T> t) {
		if(SmlTools.isEmpty(tableSqlLike)) {
			tableSqlLike="1=1";
		}
		tableSqlLike=tableSqlLike.replaceAll("t1.table_name", "schemaname||'.'||t1.tablename");
		
		// Keeps only objects outside pg_catalog and information_schema that the current user owns;
		// id is schema.table and name is the object's comment.
		String asql="select schemaname||'.'||t1.tablename as id,cast(obj_description(t2.relfilenode,'pg_class') as varchar) as name,type  from  ("+
				"  select schemaname,tablename,tableowner,'BASE TABLE' as type from pg_tables"+
				"  union all"+
				"  select schemaname,viewname,viewowner,'VIEW' tp from pg_views"+
				"  ) t1 left join pg_class t2 on t1.tablename=t2.relname"+
				"  join pg_namespace t3 on t2.relnamespace=t3.oid and t1.schemaname=t3.nspname"+
				" where ("+tableSqlLike+") and t1.schemaname not in('pg_catalog','information_schema')   and t1.tableowner=user";
		
		return jt.queryForList(asql,t);
	}

	public <T> List<T> columns(final String tableName,Class<T> t) {
		// Lowercases the name and splits it at the first dot: Sales.Orders gives schema sales and
		// table orders, while orders alone uses schema public.
		String lowerTableName=tableName.toLowerCase();
		String schema="public";
		String tn=lowerTableName;
		if(lowerTableName.contains(".")) {
			String[] ts=lowerTableName.split("\\.",2);
			schema=ts[0];
			tn=ts[1];
		}
		// Selects user columns only (attnum>0) in position order. nullable is N when attnotnull is
		// set, and type appends the size part of format_type, such as (10,2), to the type name.
		String sql="with t_c as( select t3.attrelid pid,t3.attname id,t3.attnum as rn,t3.attnotnull as nullabled,t3.atttypid, t3.atttypmod  from pg_class t1,pg_namespace t2,pg_attribute t3 where t1.relnamespace=t2.oid and t2.nspname=?  and t3.attrelid=t1.oid and t1.relname=? and attnum>0 order by attnum),"+
			"t_c_t as(select a.*,concat_ws ('',b.typname,SUBSTRING (format_type (a.atttypid, a.atttypmod) from '\\(.*\\)')) as type  from  t_c a left join pg_type b on a.atttypid=b.oid),"+
			"t_c_t_d as( select a.*,b.adsrc from t_c_t a left join pg_attrdef b on a.pid=b.adrelid and a.rn=b.adnum )"+
			"select pid,rn,id,c.description as name,case when nullabled then 'N' else 'Y' end as \"nullable\",type,adsrc as default_value from t_c_t_d a  left join pg_description c on  a.pid=c.objoid and a.rn =c.objsubid order by rn";
		List<Map<String,Object>> objs=jt.queryForList(sql,schema,tn);
		
		String uksql="SELECT string_agg(t1.contype||':'||t1.conname,',') AS uk,t1.conrelid,"+
		"\tt2.indkey FROM pg_constraint t1,"+
		"\tpg_index t2 WHERE t2.indrelid=t1.conrelid AND"+
		"\tt2.indexrelid=t1.conindid AND"+
		"\tcontype IN('p','u') and indrelid=? GROUP BY t1.conrelid,t2.indkey";
		
		// All rows share the same table oid, so the first row's pid is used to fetch that table's
		// primary and unique constraints; with no columns the lookup is skipped.
		if(objs.size()>0) {
			List<Map<String,Object>> cts=jt.queryForList(uksql, objs.get(0).get("pid"));
			for (Map<String, Object> ct : cts) {
				String uk=ct.get("uk").toString();
				// indkey is the space-separated list of column positions in the constraint's
				// index, and it is compared with each column's rn.
				List<String> indkey=Arrays.asList(ct.get("indkey").toString().split(" "));
				for (Map<String, Object> obj : objs) {
					if(indkey.contains(MapUtils.getString(obj, "rn"))){
						// Tags add up across constraints: a column in primary key pk_t and unique
						// key uq_a ends with constraint_type p:pk_t,u:uq_a.
						Object value=obj.get("constraint_type");
						if(value!=null){
							value=value+","+uk;
						}else {
							value=uk;
						}
						obj.put("constraint_type", value);
					}
				}
			}
		}
		// A Map request gets the enriched rows directly. Other types re-run this method with
		// Map.class and convert each row with mapToBean; a row whose conversion throws is left
		// out.
		if(Map.class.isAssignableFrom(t)) {
			return (List<T>) objs;
		}else {
			List<T> lc=MapUtils.newArrayList();
			for (Map s : columns(tableName,Map.class)) {
				try {
					lc.add(ClassUtil.mapToBean(s, t));
				}catch (Exception e) {
				}
			}
			return lc;
		}
		
	}

	/**
	 * Builds the DDL in this order: column lines, an optional primary key line, the closing
	 * parenthesis, one ALTER TABLE per unique constraint, then the table and column comments.
	 */
	public String showCreateTable(String tableName) {
		StringBuffer sb=new StringBuffer();
		sb.append("create table "+tableName+"(\n");
		
		List<Column> cls=columns(tableName);
		String pname=null;
		List<String> pks=MapUtils.newArrayList();

		Map<String,List<String>> uks=MapUtils.newHashMap();
		for (Column cl : cls) {
			sb.append(cl.getId()).append(" "+cl.getType())
			.append(cl.nullable()==1?" null ":" not null ")
			.append(cl.getDefault_value()!=null?"default "+cl.getDefault_value():"");
			
			// Splits the p: and u: tags set by columns. Columns with the same unique name are
			// grouped, so a composite key becomes one constraint that lists them in column order.
			if(cl.getConstraint_type() !=null) {
				for(String cc:cl.getConstraint_type().split(",")) {
					if(cc.startsWith("p:")){
						pname=cc.substring(2);
						pks.add(cl.getId());
					}else if(cc.startsWith("u:")) {
						String uname=cc.substring(2);
						if(!uks.containsKey(uname)) {
							uks.put(uname, new ArrayList<>());
						}
						uks.get(uname).add(cl.getId());
					}
				}
			}
			sb.append(",\n");
		}
		if(pname!=null)
		sb.append(" CONSTRAINT "+pname+" primary key (").append(Strings.join(pks.toArray(new String[0]),",")).append("),\n");
		
		// Every column line and key line ends with a comma and a newline. Deleting the character
		// two from the end removes that last comma, so "...not null ,\n" becomes "...not null \n"
		// before ");" is added.
		sb.deleteCharAt(sb.length()-2).append(");\n");
		for (Map.Entry<String, List<String>> entry:uks.entrySet()) {
			sb.append("ALTER TABLE "+tableName
					+"\tADD CONSTRAINT "+entry.getKey()+" UNIQUE ("+Strings.join(entry.getValue().toArray(new String[0]),",")+");\n");
		}
		// Prefixes an unqualified name with public so it matches the schema.table id that tables
		// produces; get(0) expects at least one matching row.
		String tableId=tableName.toLowerCase().contains(".")?tableName.toLowerCase():"public."+tableName.toLowerCase();
		Table table=tables("t1.table_name='"+buildRecordString(tableId)+"'").get(0);
		if(table.getName()!=null) {
			sb.append(getComment(tableName, null, table.getName())).append(";\n");
		}
		for (Column cl : cls) {
			if(cl.getName()!=null) {
				sb.append(getComment(tableName, cl.getId(), cl.getName())).append(";\n");
			}
		}
		return sb.toString();
	}

	private String getComment(String tableName, String columnName,
			String comment) {
		String sql="comment on table "+tableName+" is '"+buildRecordString(comment)+"'";
		if(SmlTools.isNotEmpty(columnName)) {
			sql="comment on column "+tableName+"."+columnName+" is '"+buildRecordString(comment)+"'";
		}
		return sql;
	}
	
	/**
	 * Doubles each single quote so the text can sit inside a SQL string literal: it's becomes
	 * it''s.
	 */
	public static Object buildRecordString(String result) {
		StringBuffer sb=new StringBuffer();
		for (char c : result.toCharArray()) {
			switch (c) {
			case '\'':
				sb.append("''");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	@Override
	public String createTablePre(String tableName) {
		return "";
	}

	@Override
	public String createTableRecordPre(String tableName) {
		return "";
	}

	@Override
	public String createRecord(String tableName, ResultSet rs) throws Exception {
		// Writes one INSERT for the result set's current row, with values in column order and no
		// trailing semicolon; the last comma is removed before the closing parenthesis.
		StringBuffer sb=new StringBuffer();
		sb.append("INSERT INTO "+tableName+" VALUES(");
		int length=rs.getMetaData().getColumnCount();
		for (int i = 1; i <=length; i++) {
			sb.append(handlerRecord(DefaultJdbcTemplate.getResultSetValue(rs, i))+",");
		}
		sb.deleteCharAt(sb.length()-1);
		sb.append(")");
		return sb.toString();
	}

	@Override
	public String createRecordEnd(String tableName) {
		return "";
	}

	@Override
	public String showCreateViewPre(String viewName) {
		return "";
	}

	@Override
	public String showCreateView(String viewName) {
		// Splits the name the same way columns does, then appends the view definition stored in
		// pg_views after the lowercased name.
		String lowerViewName=viewName.toLowerCase();
		String schema="public";
		String tn=lowerViewName;
		if(lowerViewName.contains(".")) {
			String[] ts=lowerViewName.split("\\.",2);
			schema=ts[0];
			tn=ts[1];
		}
		return "create or replace view "+lowerViewName+" as \n"+
				jt.queryForObject("select definition from pg_views where schemaname=? and viewname=?", String.class,schema,tn);
	}

	@Override
	public void comment(String tableName, String columnName, String comment) {
		// An empty comment returns without running anything; a non-empty column name switches the
		// statement from a table comment to a column comment.
		if(SmlTools.isEmpty(comment))return;
		String sql="comment on table "+tableName+" is '"+buildRecordString(comment)+"'";
		if(SmlTools.isNotEmpty(columnName)) {
			sql="comment on column "+tableName+"."+columnName+" is '"+buildRecordString(comment)+"'";
		}
		LoggerHelper.getLogger().debug(getClass(), sql);
		jt.execute(sql);
	}

	@Override
	public List<String> getFunction(String type) {
		// Lists schema-qualified function names; the type argument is not used in the query.
		return  jt.queryForList("select nspname||'.'||proname from pg_proc t1,pg_namespace t2 where t1.pronamespace=t2.oid and t1.proowner!=10" ,String.class);
	}

	@Override
	public String showFunction(String type, String name) {
		return  jt.queryForObject("select t1.prosrc from pg_proc t1,pg_namespace t2 where t1.pronamespace=t2.oid and t1.proowner!=10 and t2.nspname||'.'||t1.proname=?",String.class, name);
	}

	@Override
	public String getFunctionSql() {
		// getFunction is overridden in this class, so the inherited path that runs this SQL is
		// never taken here.
		return null;
	}

	@Override
	public Map<String, String> findSpByTables(String[] tables) {
		return MapUtils.newHashMap();
	}
	
	/**
	 * Renders one value as a SQL literal. null becomes null, strings are quoted with their quotes
	 * doubled, dates go through DbTools in the PostgreSQL format, and arrays are taken as byte[]
	 * and written as '\x' followed by hex. Anything else is appended through its toString.
	 */
	private Object handlerRecord(Object object) {
		if(object==null) {
			return "null";
		}else if(ClassUtil.isString(object.getClass())){
			String result=object.toString();
			return "'"+buildRecordString(result)+"'";
		}else if(ClassUtil.isDate(object.getClass())){
			return DbTools.getDateFormat((Date) object, DbType.postgresql);
		}else if(object.getClass().isArray()){
			return "'\\x"+IOUtils.parseByte2HexStr((byte[]) object)+"'";
		}
		return object;
	}

	public static void main(String[] args) {
		
		System.out.println("aaa.aaaa".matches("\\w+\\.\\w+"));
	}
}
