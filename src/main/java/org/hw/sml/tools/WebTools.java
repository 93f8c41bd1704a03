/*
 * Answers in JSON: serializes through JsonMapperFactory and wraps data in the success envelope,
 * code 0.
 */
package org.hw.sml.tools;

import java.util.Map;

import org.hw.sml.support.json.JsonMapperFactory;

public class WebTools {

	public static String toJson(Object obj) {
		return JsonMapperFactory.createJsonMapper().toJson(obj);
	}

	public static Map<String, Object> buildResult(Object data) {
		return Maps.newMapObject("code", 0, "msg", "success", "data", data);
	}
}
