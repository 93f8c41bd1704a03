/*
 * Gives Boolean values a conditional pick and logical or/and in expressions.
 */
package org.hw.sml.manager.support.proto;

import org.hw.sml.support.el.proto.AbstractProtoType;
import org.hw.sml.tools.ClassUtil;

public class BoolProtoType extends AbstractProtoType<Boolean>{

	@Override
	public void _initBean() {
	}

	@Override
	public boolean isMather(Object bean) {
		return ClassUtil.isBoolean(bean.getClass());
	}
	public Object elseif(Object trueObj,Object falseObj){
		// Works as a ternary: true returns the first argument, false the second.
		return bean.booleanValue()?trueObj:falseObj;
	}
	public boolean or(boolean flag){
		if(bean || flag)
			return true;
		return false;
	}
	public boolean and(boolean flag){
		if(bean && flag)
			return true;
		return false;
	}
}
