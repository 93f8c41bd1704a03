/*
 * Runtime class annotation read by BeanHelper; a non-empty prefix fills non-static fields from
 * config keys prefix.fieldName.
 */
package org.hw.sml.support.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 容器管理的bean
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Bean {
	String value() default "";

	String prefix() default "";//配置前缀
}
