/*
 * Callback contract invoked with a bean's name and instance.
 */
package org.hw.sml.support.ioc;

public interface BeanListener {
	
	public void listener(String name,Object bean);
	
}
