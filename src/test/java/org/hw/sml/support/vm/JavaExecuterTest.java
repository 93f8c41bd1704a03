/*
 * Compiles Java source strings with JavaExecuter.defineClass and loads the result. The package
 * declaration decides the class name. Anonymous inner classes are loaded along with their outer
 * class. A syntax error raises an exception carrying a fixed message.
 */
package org.hw.sml.support.vm;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class JavaExecuterTest {
	@Test
	public void compilesAndCallsAClass() throws Exception {
		// The extra spaces after "public" must not stop the class name from being found.
		Class<?> c = new JavaExecuter().defineClass("package gen.x;\npublic   class Hello implements java.util.concurrent.Callable<String> {\n"
				+ " public String call() { return \"hi \" + (1 + 2); }\n}");
		assertEquals("gen.x.Hello", c.getName());
		assertEquals("hi 3", ((Callable<?>) c.newInstance()).call());
	}

	@Test
	public void loadsNestedClassesAndNoStaleOnes() throws Exception {
		JavaExecuter je = new JavaExecuter();
		// Pre2 is defined first on the same executer, and its name starts with Pre. Pre must still
		// load, and so must the anonymous class that returns "in".
		je.defineClass("public class Pre2 {}");
		Class<?> c = je.defineClass("public class Pre implements java.util.concurrent.Callable<Object> {\n"
				+ " public Object call() { return new Object() { public String toString() { return \"in\"; } }.toString(); }\n}");
		assertEquals("in", ((Callable<?>) c.newInstance()).call());
	}

	@Test
	public void aSyntaxErrorFails() throws Exception {
		try {
			new JavaExecuter().defineClass("public class Broken { int x = ; }");
			fail();
		} catch (Exception e) {
			assertEquals("语法有错", e.getMessage());
		}
	}
}
