/*
 * Names the request parameter whose first value fills a handler argument; defaultValue applies
 * when that value is absent or empty.
 */
package org.hw.sml.rest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求参数 (query 或表单字段)
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
	String value();

	String defaultValue() default "";
}
