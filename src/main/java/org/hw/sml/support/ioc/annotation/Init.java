/*
 * Runtime method annotation carrying a delay flag and a sleep value, which are off and zero unless
 * set.
 */
package org.hw.sml.support.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 初始化
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Init {
	boolean isDelay() default false;

	int sleep() default 0;
}
