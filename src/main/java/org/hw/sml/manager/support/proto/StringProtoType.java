/*
 * String helpers for expressions: number and date parsing, equality, membership in a separated
 * list, and encoding or decoding through a named codec table.
 */
package org.hw.sml.manager.support.proto;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.hw.sml.model.SMLParam;
import org.hw.sml.support.el.proto.AbstractProtoType;
import org.hw.sml.tools.Assert;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.MapUtils;

public class StringProtoType extends AbstractProtoType<String>{
	/**
	 * Static codec registry shared by every instance and keyed by name; "base64" is preset and
	 * other entries can be put in.
	 */
	public static Map<String,Codec> codes = MapUtils.newHashMap();
	static{
		codes.put("base64", new Codec() {
			public String encode(String str) {
				return Https.Base64.encode(str);
			}
			public String decode(String str) {
				return Https.Base64.decodeString(str);
			}
		});
	}
	public interface Codec{
		public String encode(String str);
		public String decode(String str);
	}
	@Override
	public boolean isMather(Object bean) {
		return bean instanceof String;
	}
	public Object toNumber() {
		return SMLParam.getNumberValue(bean);
	}
	@Override
	public void _initBean() {
	}
	public Date toDate(){
		return DateTools.parse(String.valueOf(bean));
	}
	public boolean in(String strs,String sep){
		// sep is a regex for split, e.g. "b" in "a,b" with "," is true.
		return Arrays.asList(strs.split(sep)).contains(bean);
	}
	public boolean ne(String str){
		// Compared with the bean's equals, so a null argument makes ne true and eq false.
		return !bean.equals(str);
	}
	public boolean eq(String str){
		return bean.equals(str);
	}
	public boolean in(String strs){
		// The pipe is escaped because split takes a regex: "x" in "x|y" is true.
		return in(strs,"\\|");
	}
	public String encode(String type){
		Codec codec = codes.get(type);
		// An unknown codec name fails through Assert.notNull before any encoding happens.
		Assert.notNull(codec,"codec "+type+" not found!");
		return codec.encode(bean);
	}
	public String decode(String type){
		Codec codec = codes.get(type);
		Assert.notNull(codec,"codec "+type+" not found!");
		return codec.decode(bean);
	}
}
