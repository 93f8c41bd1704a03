/*
 * Arithmetic, rounding and comparisons for Number values in expressions. Arithmetic uses double
 * math when either operand's string form contains a decimal point and long math otherwise, while
 * every comparison goes through doubleValue.
 */
package org.hw.sml.manager.support.proto;

import java.text.DecimalFormat;

import org.hw.sml.support.el.proto.AbstractProtoType;

public class NumberProtoType extends AbstractProtoType<Number> {

	@Override
	public void _initBean() {
	}

	@Override
	public boolean isMather(Object bean) {
		return bean instanceof Number;
	}

	public Number add(Number number) {
		// 2 add 3 gives 5 as a long; 2 add 1.5 gives 3.5, and 2.0 add 3 gives 5.0 as a double.
		boolean hasPoint = String.valueOf(bean).contains(".") || String.valueOf(number).contains(".");
		if(hasPoint)
			return bean.doubleValue()+number.doubleValue();
		return bean.longValue()+number.longValue();
	}

	public Number mul(Number number) {
		boolean hasPoint = String.valueOf(bean).contains(".") || String.valueOf(number).contains(".");
		if(hasPoint)
			return bean.doubleValue()*number.doubleValue();
		return bean.longValue()*number.longValue();
	}

	public Number div(Number number) {
		boolean hasPoint = String.valueOf(bean).contains(".") || String.valueOf(number).contains(".");
		if(hasPoint)
			return bean.doubleValue()/number.doubleValue();
		// Long division truncates: 7 div 2 gives 3, while 7 div 2.0 gives 3.5; a long divide by
		// zero throws ArithmeticException.
		return bean.longValue()/number.longValue();
	}

	public String format(String format) {
		// Pattern follows DecimalFormat, e.g. "0.00" turns 3.14159 into "3.14".
		return new DecimalFormat(format).format(bean.doubleValue());
	}

	public long ceil() {
		// Ceiling then conversion to long: 2.1 gives 3, -2.1 gives -2.
		return Math.round(Math.ceil((bean.doubleValue())));
	}
	public long round() {
		// Halves round up: 2.5 gives 3, -2.5 gives -2.
		return Math.round(bean.doubleValue());
	}
	public long floor() {
		// 2.9 gives 2, -2.1 gives -3.
		return Math.round(Math.floor((bean.doubleValue())));
	}
	public boolean gt(Number number){
		if(bean.doubleValue() > number.doubleValue())
			return true;
		return false;
	}
	public boolean ge(Number number){
		if(bean.doubleValue() >= number.doubleValue())
			return true;
		return false;
	}
	public boolean lt(Number number){
		if(bean.doubleValue() < number.doubleValue())
			return true;
		return false;
	}
	public boolean le(Number number){
		if(bean.doubleValue() <= number.doubleValue())
			return true;
		return false;
	}
	public boolean eq(Number number){
		// Exact double equality, so 1 eq 1.0 is true.
		if(bean.doubleValue() == number.doubleValue())
			return true;
		return false;
	}
	public boolean ne(Number number){
		if(bean.doubleValue() != number.doubleValue())
			return true;
		return false;
	}
	public boolean between(Number start,Number end){
		// Both ends inclusive: 5 between 1 and 5 is true.
		if(bean.doubleValue() >= start.doubleValue() && bean.doubleValue() <= end.doubleValue())
			return true;
		return false;
	}
}
