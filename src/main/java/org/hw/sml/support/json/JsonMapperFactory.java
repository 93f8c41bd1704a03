/*
 * Creates one JSON mapper per process and caches it in a static field. The implementation is
 * chosen by which library class can be loaded, and it is created by class name.
 */
package org.hw.sml.support.json;

import org.hw.sml.queryplugin.ArrayJsonMapper;
import org.hw.sml.tools.ClassUtil;

public class JsonMapperFactory {
	private static ArrayJsonMapper jsonMapper;

	/**
	 * the first mapper whose library is on the classpath: fastjson, jackson, gson
	 */
	public static ArrayJsonMapper createJsonMapper() {
		// Later calls return the first mapper made. With none of the three libraries present,
		// every call throws.
		if (jsonMapper != null)
			return jsonMapper;
		if (ClassUtil.hasClass("com.alibaba.fastjson.JSON"))
			jsonMapper = (ArrayJsonMapper) ClassUtil.newInstance("org.hw.sml.support.json.fastjson.FastJsonMapper");
		else if (ClassUtil.hasClass("com.fasterxml.jackson.databind.ObjectMapper"))
			jsonMapper = (ArrayJsonMapper) ClassUtil.newInstance("org.hw.sml.support.json.jackson.JackSonFastJsonMapper");
		else if (ClassUtil.hasClass("com.google.gson.Gson"))
			jsonMapper = (ArrayJsonMapper) ClassUtil.newInstance("org.hw.sml.support.json.gson.GsonFastJsonMapper");
		else
			throw new RuntimeException("no json library on the classpath");
		return jsonMapper;
	}
}
