/*
 * Catch-all prototype matching every value, offering emptiness checks, type conversion by type
 * name and JSON output through SmlTools, ClassUtil and WebTools.
 */
package org.hw.sml.manager.support.proto;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.support.el.proto.AbstractProtoType;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.WebTools;

public class ObjectProtoType extends AbstractProtoType<Object>{
	public ObjectProtoType() {
	}
	@Override
	public void _initBean() {
	}
	@Override
	public boolean isMather(Object bean) {
		// Matches any value; Protos registers it after all the specific prototypes.
		return true;
	}
	public boolean isEmpty(){
		return SmlTools.isEmpty(bean);
	}
	public boolean isNotEmpty(){
		return SmlTools.isNotEmpty(bean);
	}
	public Object convert(String type){
		return ClassUtil.convertValueToRequiredType(bean,ClassUtil.toClass(type));
	}
	public String toJson(){
		return WebTools.toJson(bean);
	}
}
