/*
 * Lookup contract that resolves a bean by its registered name.
 */
package org.hw.sml.support.ioc;

public interface BeanFactory {
	
	public Object getBean(String name);
}
