/*
 * Aligns dates to the start of a time bucket (minute, 5, 10, 15 or 30 minutes, hour, day, week,
 * month) and shifts them by a whole number of buckets. The differences and the bucket list are
 * built on that alignment. Every other method goes through parseMinusDate with a type-offset
 * string such as day-0.
 */
package org.hw.sml.manager.support.tools;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hw.sml.support.time.TimeType;
import org.hw.sml.tools.Assert;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;

public final class Dates {
	
	
	/**
	 * @param time
	 * @param timeAndMinus day-0,hour-0,min1-0 etc.
	 * @return
	 */
	public static Date parseMinusDate(Date time,String timeAndMinus) {
		Assert.notNull(timeAndMinus, "timeAndMinus not null");
		// Splitting at the first dash only lets the offset carry a sign: day--1 yields type day
		// and offset -1, the start of yesterday.
		String tms[] = timeAndMinus.split("-", 2);
		Assert.isTrue(tms.length == 2, "timeAndMinus not split with `-`");
		TimeType tt = TimeType.getEnum(tms[0]);
		Assert.notNull(tt, "timeAndMinus not startwith min1,min5,min10,min15,min30,hour,day,month etc.");
		int minus = Integer.parseInt(tms[1]);
		if(tt.equals(TimeType.day)) {
			Date date = DateTools.trunc(time, Calendar.DATE);
			return DateTools.addDays(date, minus);
		}else if(tt.equals(TimeType.month)) {
			Date date = DateTools.trunc(time, Calendar.MONTH);
			return DateTools.addMonths(date, minus);
		}else if(tt.equals(TimeType.week)){
			Date date = DateTools.trunc(time, Calendar.DAY_OF_WEEK);
			return DateTools.addDays(date, 7*minus);
		}else if(tt.equals(TimeType.hour)) {
			Date date = DateTools.trunc(time, Calendar.HOUR_OF_DAY);
			return DateTools.addHours(date, minus);
		}else if(tt.equals(TimeType.min10)){
			Calendar cal = Calendar.getInstance();
			cal.setTime(DateTools.trunc(time, Calendar.MINUTE));
			// Subtracting the minute remainder lands on a multiple of 10, so 10:27 becomes 10:20.
			cal.add(Calendar.MINUTE, - cal.get(Calendar.MINUTE) % 10);
			return DateTools.addMinutes(cal.getTime(), 10*minus);
		}else if(tt.equals(TimeType.min5)){
			Calendar cal = Calendar.getInstance();
			cal.setTime(time);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			//修正分钟第5取倍数
			cal.add(Calendar.MINUTE, - cal.get(Calendar.MINUTE) % 5);
			return DateTools.addMinutes(cal.getTime(), 5*minus);
		}else if(tt.equals(TimeType.min15)){
			Calendar cal = Calendar.getInstance();
			cal.setTime(time);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			//修正分钟第15取倍数
			cal.add(Calendar.MINUTE, - cal.get(Calendar.MINUTE) % 15);
			return DateTools.addMinutes(cal.getTime(), 15*minus);
		}else if(tt.equals(TimeType.min30)){
			Calendar cal = Calendar.getInstance();
			cal.setTime(time);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			//修正分钟第30取倍数
			cal.add(Calendar.MINUTE, - cal.get(Calendar.MINUTE) % 30);
			return DateTools.addMinutes(cal.getTime(), 30*minus);
		}else if(tt.equals(TimeType.min1)){
			Date date = DateTools.trunc(time, Calendar.MINUTE);
			return DateTools.addMinutes(date, minus);
		}else {
			throw new RuntimeException(tt + "not support");
		}
	}
	
	/**
	 * @param timeAndMinus day-0,hour-0,min1-0 etc.
	 * @return
	 */
	public static Date parseMinusDate(String timeAndMinus) {
		return parseMinusDate(new Date(),timeAndMinus);
	}
	
	/**
	 * 日期天数相减
	 * @param time1
	 * @param time2
	 * @return int
	 */
	public static int subDays(Date time1,Date time2) {
		Date time1L = parseMinusDate(time1, "day-0");
		Date time2L = parseMinusDate(time2, "day-0");
		// Both dates are truncated to midnight first, so 00:01 of one day minus 23:59 of the day
		// before gives 1, not 0.
		return (int) ((time1L.getTime()-time2L.getTime ()) / (1000 * 60 * 60 * 24));
	}
	
	/**
	 * 日期小时相减
	 * @param time1
	 * @param time2
	 * @return int
	 */
	public static int subHours(Date time1,Date time2) {
		Date time1L = parseMinusDate(time1, "hour-0");
		Date time2L = parseMinusDate(time2, "hour-0");
		// Truncating to the hour means (11:00, 10:59) gives 1 even though only a minute apart.
		return (int) ((time1L.getTime()-time2L.getTime ())/(1000 * 60 * 60));
	}
	
	/**
	 * 日期分钟相减
	 * @param time1
	 * @param time2
	 * @return int
	 */
	public static int subMinutes(Date time1,Date time2) {
		Date time1L = parseMinusDate(time1, "min1-0");
		Date time2L = parseMinusDate(time2, "min1-0");
		return (int) ((time1L.getTime()-time2L.getTime ())/(1000 * 60));
	}
	
	/**
	 * 不返回结束时间
	 * @param timeType
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public static List<Date> listTimes(TimeType timeType,Date startTime,Date endTime) {
		// Both ends are aligned to the bucket start, and the loop steps one bucket at a time while
		// strictly before the end. For hours from 10:07 to 12:30 this yields only 10:00 and 11:00,
		// and equal or reversed ends yield an empty list.
		List<Date> result = MapUtils.newArrayList();
		startTime = Dates.parseMinusDate(startTime, timeType.name() + "-0");
		endTime = Dates.parseMinusDate(endTime, timeType.name() + "-0");
		while(startTime.before(endTime)){
			result.add(startTime);
			startTime = Dates.parseMinusDate(startTime,timeType.name()+"-1");
		}
		return result;
	}
	
}
