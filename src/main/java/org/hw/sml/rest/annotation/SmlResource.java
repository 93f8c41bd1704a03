/*
 * Read at runtime to build routes: the class value is joined before each method value, and a
 * non-empty method restricts the HTTP verb, compared case-insensitively.
 */
package org.hw.sml.rest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * http资源: 类上为路径前缀, 方法上为路径 ({name} 为路径参数), method 限定http方法
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface SmlResource {
	String value();

	String method() default "";
}
