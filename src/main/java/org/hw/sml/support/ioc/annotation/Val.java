package org.hw.sml.support.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入函数开放：
 * 如果存在函数需要初始化参数：则该方法必须含有@Val
 * 
 *  ***若属性为   public static final 修饰 则注入无效
 *
 */
@Target({ElementType.FIELD,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Val {
	// Key of the value to inject. With isEvel set, it is handled as an expression.
	String value();
	
	boolean required() default true;//是否必须存在
	boolean isEvel() default false;//是否是一个表达式
}
