/*
 * Evaluates #{...} expressions with BeanHelper.eval against one shared variable map. It checks the
 * methods that expressions can call on numbers, strings, lists, arrays, dates, booleans and maps.
 * The container is started once, before all tests, with a single StringBuilder bean named hello,
 * so expressions can also reach beans by name. JsEl is checked on its own, both with #{}
 * expressions and with @-variables joined by word operators.
 */
package org.hw.sml.support.el;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.Maps;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ElTest {
	/**
	 * The date is fixed, so formatted and shifted results do not depend on when the tests run.
	 */
	static Map<String, Object> vars = Maps.newMapObject("n", 7, "list", Arrays.asList("1", "2", "3"), "arr", new String[] { "a", "b" },
			"d", DateTools.parse("2024-03-14 10:37:25"), "flag", true, "m", Maps.newMapObject("k", "v"), "empty", "");

	@BeforeClass
	public static void start() {
		Properties p = new Properties();
		p.setProperty("bean-hello", "class=java.lang.StringBuilder");
		BeanHelper.start(p);
	}

	@AfterClass
	public static void stop() {
		BeanHelper.stop();
	}

	private Object eval(String elp) {
		return BeanHelper.eval(elp, vars);
	}

	@Test
	public void everyProtoType() {
		// Integer arithmetic yields a Long: 7+2 gives 9L. Dividing by the integer 2 truncates 3.5
		// to 3L, while dividing by 2.0 keeps the fraction.
		assertEquals(9L, eval("#{n.add(2)}"));
		assertEquals(3.5, eval("#{n.div(2.0)}"));
		assertEquals(3L, eval("#{n.div(2)}"));
		assertEquals(true, eval("#{n.gt(6)}"));
		// n.mul(0) is 0, so the range from 1 to 0 is empty and between is false.
		assertEquals(false, eval("#{n.between(1, n.mul(0))}"));
		assertEquals(true, eval("#{'a'.in('b|a')}"));
		assertEquals(true, eval("#{'a'.eq('a')}"));
		// Only the first four characters of the base64 text are compared.
		assertEquals("5Lit", eval("#{'中'.encode('base64')}").toString().substring(0, 4));
		assertEquals("中", eval("#{'5Lit'.decode('base64')}"));
		assertEquals(12, eval("#{'12'.toNumber()}"));
		assertEquals(DateTools.parse("2024-01-02"), eval("#{'2024-01-02'.toDate()}"));
		// A negative index counts from the end, so -1 picks the last element "3".
		assertEquals("3", eval("#{list.get(-1)}"));
		// join takes the separator and then a quote placed around each element.
		assertEquals("'1','2','3'", eval("#{list.join(',', \"'\")}"));
		assertEquals(3, eval("#{list.length}"));
		assertEquals(Arrays.asList(1, 2, 3), eval("#{list.convert('int')}"));
		assertEquals("b", eval("#{arr.get(1)}"));
		assertEquals(1, eval("#{arr.indexOf('b')}"));
		assertEquals(Arrays.asList("a", "b"), eval("#{arr.toList()}"));
		assertEquals("2024", eval("#{d.format('yyyy')}"));
		// The expected value is the previous day at midnight, so minus does not keep d's time of
		// day.
		assertEquals(DateTools.parse("2024-03-13"), eval("#{d.minus('day--1')}"));
		assertEquals("y", eval("#{flag.elseif('y', 'n')}"));
		assertEquals(true, eval("#{empty.isEmpty()}"));
		assertEquals(5, eval("#{'5'.convert('int')}"));
		assertEquals("{\"k\":\"v\"}", eval("#{m.toJson()}"));
		assertEquals("v", eval("#{m.k}"));
		assertEquals("ABC", eval("#{'abc'.toUpperCase()}"));
		assertEquals(1, eval("#{'abc'.indexOf('b')}"));
		assertEquals("xc", eval("#{'abc'.replace('ab', 'x')}"));
		// hello is the empty StringBuilder bean registered in start(), so its length is 0.
		assertEquals(0, eval("#{hello.length()}"));
		assertNull(eval("#{null}"));
	}

	@Test
	public void anUnknownCodecFailsWithItsMessage() {
		try {
			eval("#{'a'.encode('md5')}");
			fail();
		} catch (IllegalArgumentException e) {
			// The message names the codec that was asked for.
			assertEquals("codec md5 not found!", e.getMessage());
		}
	}

	@Test
	public void jsElParsesExpressionsAndWordOperators() throws Exception {
		JsEl el = new JsEl();
		assertTrue(el.parser("#{n.ge(7)}", vars));
		assertFalse(el.parser("#{n.lt(7)}", vars));
		Map<String, Object> v = Maps.newMapObject("a", 3, "b", "'x'");
		// In JsEl, @name is replaced by the variable's value. b holds the quoted text 'x', so it
		// compares as a string literal.
		assertTrue(el.parser("@a gt 2 and @b eq 'x'", v));
		assertTrue(el.parser("@a le 2 or @a ne 4", v));
		assertFalse(el.parser("@a lt 3", v));
		// @ab resolves to the variable ab, not to a followed by the letter b.
		assertTrue(el.parser("@ab eq 2", Maps.newMapObject("a", 1, "ab", 2)));
	}
}
