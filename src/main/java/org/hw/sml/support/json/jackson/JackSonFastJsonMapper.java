/*
 * Backs ArrayJsonMapper with one Jackson ObjectMapper, whose date format is set in the
 * constructor. Every failure returns null: parse errors are swallowed, and a serialization error
 * prints its stack trace first.
 */
package org.hw.sml.support.json.jackson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.List;

import org.hw.sml.queryplugin.ArrayJsonMapper;

public class JackSonFastJsonMapper implements ArrayJsonMapper {

	public JackSonFastJsonMapper() {
		objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Field initializers run before the constructor body, so this mapper already exists when the
	 * constructor sets its date format.
	 */
	ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public <T> T toObj(String json, Class<T> t) {
		try {
			return objectMapper.readValue(json, t);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toJson(Object obj) {
		try {
			return objectMapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public <T> List<T> toArray(String json, Class<T> t) {
		try {
			// constructCollectionType builds List<t>, so each element is bound as t rather than as
			// a map.
			return objectMapper.readValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, t));
		} catch (Exception e) {
		}
		return null;
	}

}
