/*
 * Converts between JSON text and objects, including JSON arrays read as typed lists.
 */
package org.hw.sml.queryplugin;

import java.util.List;

public interface ArrayJsonMapper {

	<T> T toObj(String json, Class<T> t);

	String toJson(Object obj);

	<T> List<T> toArray(String json, Class<T> t);
}
