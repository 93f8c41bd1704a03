/*
 * Method annotation kept at runtime that names a cron schedule, plus a flag and a condition
 * expression that decide whether a trigger runs. The constants are ready-made expressions for
 * common intervals.
 */
package org.hw.sml.support.time.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 计划任务
 */
@Target({ElementType.METHOD}) 
@Retention(RetentionPolicy.RUNTIME)
public @interface Scheduler {
	
    public static final String min1="0 * * * * ?";
    
    // The seconds field comes first, so this fires at second 0 of every fifth minute, and min30
    // fires at minutes 0 and 30.
    public static final String min5="0 0/5 * * * ?";
    
    public static final String min10="0 0/10 * * * ?";
    
    public static final String min30="0 0,30 * * * ?";
    
    public static final String hour="0 0 * * * ?";

    /**
     *  cron expression
     * <ol>
     *   <li>定时，参考LINUX crontab写法  seconds minutes hours day_of_month month day_of_week</li>
     * </ol>
     */
    public String value();
    
    /**
     * 任务触发条件，判断是否执行，如果为true则执行。
     */
    public boolean triggerdCondition() default true;
    
    /**
     * 触发条件表达式,条件表达式返回boolean
     */
    public String triggerdConditionElp() default "";
}
