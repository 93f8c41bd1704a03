/*
 * Adds index access, search and list conversion to any Java array in expressions, using reflection
 * so primitive arrays work as well.
 */
package org.hw.sml.manager.support.proto;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.hw.sml.support.el.proto.AbstractProtoType;

public class ArrayProtoType extends AbstractProtoType<Object>{

	@Override
	public void _initBean() {
	}

	@Override
	public boolean isMather(Object bean) {
		return bean.getClass().isArray();
	}
 
	public Object get(Object i){
		int size = Array.getLength(bean);
		// The index is parsed from the argument's string form, so 1 and "1" both work; a negative
		// index counts from the end, e.g. for length 3, -1 becomes 2.
		int index = Integer.parseInt(String.valueOf(i));
		if(index < 0) index = size+index;
		return Array.get(bean, index);
	}
	public int indexOf(Object obj){
		int length = Array.getLength(bean);
		// Elements come back boxed, so an int array matches an Integer argument; returns the first
		// match by equals, or -1.
		for(int i = 0;i<length;i++){
			if(Array.get(bean, i).equals(obj))
				return i;
		}
		return -1;
	}
	public boolean contains(Object obj){
		if(indexOf(obj)!=-1)
			return true;
		return false;
	}
	public List toList() {
		List result = new ArrayList();
		int length = Array.getLength(bean);
		for(int i=0;i<length;i++)
			result.add(Array.get(bean, i));
		return result;
	}
}
