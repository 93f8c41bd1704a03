/*
 * Parses an expression of the form key@format@offsets into a time column name, a value type and an
 * optional start/end range; an empty expression sets all. getTime reformats a time string whenever
 * the type is not date.
 */
package org.hw.sml.manager.support.tools;

import java.util.Date;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.tools.DateTools;

public class TimeElp {
	
	/**
		timeKey@date
		timeKey@'yyyy-yyy'
		timeKey@date@minus
		timeKey@'yyyy-MM'@minus
	 **/
	private boolean all;
	private String elp;
	private String timeKey;
	private String timeFormat;
	private String type = "date";//date char number
	private boolean range;
	private Date start;
	private Date end;
	public TimeElp(String elp) {
		this.elp = elp;
		init();
	}
	
	private void init() {
		all = SmlTools.isEmpty(elp);
		if(!all) {
			String es[] = elp.split("@", 3);
			if(es.length >= 1) {
				timeKey = es[0];
			}
			if(es.length >= 2) {
				// Exactly "date" keeps the date type; a quoted pattern such as 'yyyyMMdd' becomes
				// char, and anything else becomes number. The text with quotes stripped is kept as
				// the format.
				type = es[1].equals("date")?"date":(es[1].startsWith("'")?"char":"number");
				if(!type.equals("date")){
					timeFormat = es[1].replace("'", "");
				}
			}
			if(es.length >= 3) {
				String tfs[] = es[2].split(",");
				// A range needs two comma-separated offsets, such as day--1,day-0 from yesterday's
				// start to today's; a single offset leaves start and end null.
				if(tfs.length == 1) {
					range = false;
				}else {
					range = true;
					start = Dates.parseMinusDate(tfs[0]);
					end = Dates.parseMinusDate(tfs[1]);
				}
			}
		}
		
	}
	
	public boolean isAll() {
		return all;
	}
	
	public String getTimeKey() {
		return timeKey;
	}
	public String getTimeFormat() {
		return timeFormat;
	}
	
	public String getType() {
		return type;
	}
	public boolean isRange() {
		return range;
	}
	public Date getStart() {
		return start;
	}
	public Date getEnd() {
		return end;
	}
	/**
	 * 若否是日期，返回转化格式
	 * */
	public String getTime(String time) {
		if(!type.equals("date")) {
			return DateTools.getFormatTime(DateTools.parse(time), timeFormat);
		}
		return time;
	}
	
	
	
}
