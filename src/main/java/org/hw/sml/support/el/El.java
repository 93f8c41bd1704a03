/*
 * Evaluates an expression string against named variables to a true or false result.
 */
package org.hw.sml.support.el;

import java.util.Map;

public interface El {

	boolean parser(String elp, Map<String, Object> vars) throws Exception;
}
