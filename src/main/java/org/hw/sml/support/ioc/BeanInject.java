package org.hw.sml.support.ioc;

/**
 * Receives a bean to be injected under a given name.
 */
public interface BeanInject {
	/**
	 * 注入对名为name 填入的bean
	 * @param name
	 * @param bean
	 */
	public void inject(String name,Object bean);
	
}
