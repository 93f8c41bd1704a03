/*
 * Lookup contract that resolves a bean by its class type.
 */
package org.hw.sml.support.ioc;

public interface BeanTypeFactory {
	
	public <T> T getBean(Class<T> cls);
}
