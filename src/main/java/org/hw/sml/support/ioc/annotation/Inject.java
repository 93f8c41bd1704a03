/*
 * Runtime annotation read by BeanHelper.wireAnnotations; with required left true, a bean that
 * cannot be found makes wiring throw.
 */
package org.hw.sml.support.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入bean: value为bean名称, 否则按属性名, 再按类型
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
	String value() default "";

	boolean required() default true;
}
