/*
 * Lets expressions format a Date with a SimpleDateFormat pattern or shift it back by an offset
 * string parsed by Dates.parseMinusDate.
 */
package org.hw.sml.manager.support.proto;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.hw.sml.manager.support.tools.Dates;
import org.hw.sml.support.el.proto.AbstractProtoType;

public class DateProtoType extends AbstractProtoType<Date>{
	
	public DateProtoType() {
	}

	@Override
	public void _initBean() {
	}

	@Override
	public boolean isMather(Object bean) {
		return bean instanceof Date;
	}

	public String format(String pattern){
		// SimpleDateFormat is not thread-safe, so a new one is built per call.
		return new SimpleDateFormat(pattern).format(bean);
	}
	public Date minus(String elp){
		return Dates.parseMinusDate(bean, elp);
	}
}
