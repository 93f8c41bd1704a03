/*
 * Adapts fastjson to the ArrayJsonMapper contract: it parses JSON into one object or a typed list,
 * and writes objects as JSON using a configured feature list and date pattern. The comma-separated
 * feature names become SerializerFeature values lazily, on the first toJson call, unless setSfs
 * has already supplied a non-null array.
 */
package org.hw.sml.support.json.fastjson;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import org.hw.sml.queryplugin.ArrayJsonMapper;

public class FastJsonMapper implements ArrayJsonMapper {

	private String serializerFeatures = "WriteMapNullValue";
	private String dateFormat = "yyyy-MM-dd HH:mm:ss";

	private SerializerFeature[] sfs;

	public void init() {
		// Each name must match a SerializerFeature constant exactly, or valueOf throws
		// IllegalArgumentException; a space after a comma is enough to fail.
		String[] sfstr = serializerFeatures.split(",");
		sfs = new SerializerFeature[sfstr.length];
		for (int i = 0; i < sfstr.length; i++) {
			sfs[i] = SerializerFeature.valueOf(sfstr[i]);
		}
	}

	@Override
	public <T> T toObj(String json, Class<T> t) {
		try {
			return JSON.parseObject(json, t);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toJson(Object obj) {
		if (sfs == null) {
			init();
		}
		// A null dateFormat switches to plain toJSONString, so dates use fastjson's default form
		// while the features still apply.
		if (dateFormat == null) {
			return JSON.toJSONString(obj, sfs);
		} else {
			// 格式化日期 序列化输出空的字段
			return JSON.toJSONStringWithDateFormat(obj, dateFormat, sfs);
		}
	}

	@Override
	public <T> List<T> toArray(String json, Class<T> t) {
		return JSON.parseArray(json, t);
	}

	public SerializerFeature[] getSfs() {
		return sfs;
	}

	public void setSfs(SerializerFeature[] sfs) {
		this.sfs = sfs;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

}
