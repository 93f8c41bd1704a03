package org.hw.sml.support.el.proto;

/**
 * Extends Cloneable so that super.clone() in AbstractProtoType succeeds.
 */
public interface ProtoType<T> extends Cloneable{
	/**
	 * 判断bean内是否存在方法  method
	 * @param bean
	 * @param method
	 */
	public boolean isMather(Object bean,String method);
	/**
	 * 设置当前委托
	 * @param bean
	 */
	public <C extends ProtoType<T>> C getDelegatedBean(T bean);
	
}
