/*
 * Backs ArrayJsonMapper with one Gson instance, built in the constructor to write null fields and
 * to format dates with a fixed pattern. Lists are parsed through a hand-built List<T>
 * ParameterizedType, because a bare Class would lose the element type.
 */
package org.hw.sml.support.json.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.hw.sml.queryplugin.ArrayJsonMapper;

public class GsonFastJsonMapper implements ArrayJsonMapper {

	private String dateFormat = "yyyy-MM-dd HH:mm:ss";

	private Gson gson;

	public GsonFastJsonMapper() {
		// dateFormat is read only here, and the class has no setter for it, so the pattern cannot
		// change after construction.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.serializeNulls().setDateFormat(dateFormat);
		gson = gsonBuilder.create();
	}

	@Override
	public <T> T toObj(String json, Class<T> t) {
		return gson.fromJson(json, t);
	}

	@Override
	public String toJson(Object obj) {
		return gson.toJson(obj);
	}

	@Override
	public <T> List<T> toArray(String json, Class<T> t) {
		return gson.fromJson(json, new ParameterizedTypeImpl(t));
	}

	/**
	 * Describes List<clazz> with no owner type, so Gson builds elements of clazz instead of
	 * generic maps.
	 */
	private class ParameterizedTypeImpl implements ParameterizedType {
		Class<?> clazz;

		public ParameterizedTypeImpl(Class<?> clz) {
			clazz = clz;
		}

		@Override
		public Type[] getActualTypeArguments() {
			return new Type[] { clazz };
		}

		@Override
		public Type getRawType() {
			return List.class;
		}

		@Override
		public Type getOwnerType() {
			return null;
		}

	}

}
