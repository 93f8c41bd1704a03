/*
 * Adds negative-index access, joining and element type conversion to List values in expressions,
 * and exposes their size as length.
 */
package org.hw.sml.manager.support.proto;

import java.util.List;

import org.hw.sml.support.el.proto.AbstractProtoType;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;

public class ListProtoType extends AbstractProtoType<List>{
	/**
	 * Set from the list's size in _initBean, not recomputed on later changes.
	 */
	public int length;
	
	public Object get(Object i){
		int size = bean.size();
		int index = Integer.parseInt(String.valueOf(i));
		// A negative index counts from the end, e.g. size 4 and -1 give index 3.
		if(index < 0) index = size+index;
		return bean.get(index);
	}
	@Override
	public boolean isMather(Object bean) {
		return bean instanceof List;
	}

	@Override
	public void _initBean() {
		this.length = this.bean.size();
	}

	public String join(String sep,String inc){
		// Each element is wrapped in inc and followed by sep, then the last character is dropped;
		// [a,b] with "," and "'" gives "'a','b'", and an empty list gives "".
		StringBuffer sb = new StringBuffer();
		for(Object obj : bean){
			sb.append(inc+obj+inc).append(sep);
		}
		return sb.length()>0?sb.deleteCharAt(sb.length()-1).toString():"";
	}
	public String join(String sep){
		return join(sep,"");
	}
	/**
	 * Defaults to a comma separator with no wrapping.
	 */
	public String join(){return join(",");}
	public List<Object> convert(String type){
		// The type name is resolved to a class once and every element is converted into a new
		// list.
		Class<?> clazz = ClassUtil.toClass(type);
		List<Object> objs = MapUtils.newArrayList();
		for(Object val : bean){
			objs.add(ClassUtil.convertValueToRequiredType(val, clazz));
		}
		return objs;
	}
}
