/*
 * Lookup contract that resolves a string configuration value by key.
 */
package org.hw.sml.support.ioc;

public interface ValueFactory {
	
	public String  getValue(String key);
}
