/*
 * Four-level logging contract keyed by the class that emits each message.
 */
package org.hw.sml.support.log;

public interface Loggers {

	void debug(Class<?> clazz, String msg);

	void info(Class<?> clazz, String msg);

	void warn(Class<?> clazz, String msg);

	void error(Class<?> clazz, String msg);

}
