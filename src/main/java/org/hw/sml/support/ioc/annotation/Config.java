/*
 * Runtime-retained type annotation that describes a configuration class. It gives the load phase
 * (before by default), an order, a key prefix, existence and match conditions on values, beans and
 * packages, and a switch for method injection.
 */
package org.hw.sml.support.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入全局参数信息
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Config {
	 public enum Type{before, after}
	
	 Type value() default Type.before;//加载时机
	 
	 int order() default 0;
	 
	 String prefix() default "";//前缀
	 
	 /**
	  * 必须存在
	  * 检测存在不存在的列表 数组  
	  * "kay1&kay2&kay3"
	  * @return
	  */
	 String[] conditionalOnExistsVals() default {};
	 
	 String[] conditionalOnExistsBeans() default {};//全部必须存在该bean
	 
	 String[] conditionOnMatchVals() default {};//必须存在配置并且匹配正常
	 /**
	  * 配置匹配需要的配置，有时该配置紧需要true==时候生效
	  */
	 String conditionOnMatchValMissingTrue() default "";
	 
	 /**
	  * 必须在包含下存在
	  * @return
	  */
	 String[] conditionOnExistsPkgs() default {};
	 
	 /**
	  * 是否进行方法注入
	  */
	 boolean methodInject() default false;
	
}
