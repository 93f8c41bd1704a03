/*
 * Base class for prototype delegates. `getDelegatedBean` stores the target bean and then runs the
 * subclass's `_initBean`. `isMather` succeeds only when the subclass accepts the bean and the
 * requested name is one of this class's public members. That member list is computed by reflection
 * once per concrete class and cached in a static map.
 */
package org.hw.sml.support.el.proto;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import org.hw.sml.tools.MapUtils;

public abstract class AbstractProtoType<T> implements ProtoType<T>{
	/**
	 * Static, so one cache is shared by every instance of every subclass, keyed by the concrete
	 * class.
	 */
	public static Map<Class<?>, List<String>> caches = MapUtils.newHashMap();
	protected T bean;
	@SuppressWarnings({ "unchecked" })
	public <C extends ProtoType<T>> C getDelegatedBean(T bean){
		this.bean = bean;
		_initBean();
		return (C)this;
	}
	
	public abstract void _initBean();
	
	@Override
	public boolean isMather(Object bean,String method) {
		if(isMather(bean) && getMF().contains(method))
			return true;
		return false;
	}
	
	public abstract  boolean isMather(Object bean);
	
	@SuppressWarnings("unchecked")
	public AbstractProtoType<T> clone(){
		try {
			return (AbstractProtoType<T>)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Reached only when cloning fails, in which case the same instance is returned instead of
		// a copy.
		return this;
	}
	
	protected List<String> getMF(){
		List<String> result = caches.get(getClass());
		if(result!=null)
			return result;
		List<String> mf = MapUtils.newArrayList();
    	Method methods[] = getClass().getDeclaredMethods();
    	for(Method m:methods){
    		// The modifiers must equal exactly `PUBLIC`, so public static, public final or public
    		// synchronized members are excluded. Only members declared directly on the subclass
    		// are scanned, not inherited ones.
    		if(m.getModifiers()==Modifier.PUBLIC){
    			mf.add(m.getName());
    		}
    	}
    	
    	Field fs[] = getClass().getDeclaredFields();
    	for(Field m:fs){
    		if(m.getModifiers() == Modifier.PUBLIC){
    			mf.add(m.getName());
    		}
    	}
    	caches.put(getClass(), mf);
    	return mf;
	}

}
