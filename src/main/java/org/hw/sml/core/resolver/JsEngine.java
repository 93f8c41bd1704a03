package org.hw.sml.core.resolver;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class JsEngine {
	private static ScriptEngine engine;

	private static synchronized ScriptEngine engine() {
		if (engine == null) {
			engine = new ScriptEngineManager().getEngineByName("JavaScript");
			if (engine == null)
				throw new IllegalStateException("no JavaScript engine on the classpath");
		}
		return engine;
	}

	public static boolean evelBoolean(String script) throws ScriptException {
		return Boolean.parseBoolean(String.valueOf(engine().eval(script)));
	}
}
