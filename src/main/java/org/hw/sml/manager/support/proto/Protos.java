/*
 * Registers the built-in prototypes with the expression context so their methods become callable
 * on values of the matching types; start must run before expressions rely on them, and it adds the
 * catch-all Object prototype last.
 */
package org.hw.sml.manager.support.proto;

import org.hw.sml.support.el.SmlElContext;
import org.hw.sml.support.el.proto.AbstractProtoType;

public class Protos {
	public static void start(){
		regist(new ArrayProtoType());
		regist(new ListProtoType());
		regist(new DateProtoType());
		regist(new StringProtoType());
		regist(new NumberProtoType());
		regist(new BoolProtoType());
		regist(new ObjectProtoType());
	}
	public static void regist(AbstractProtoType<?> pt){
		SmlElContext.appendProtoType(pt);
	}
}
