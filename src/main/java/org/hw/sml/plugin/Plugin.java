/*
 * A component with a setup step, init, and a teardown step, destroy.
 */
package org.hw.sml.plugin;

public interface Plugin {

	void init();

	void destroy();
}
