package org.hw.sml.support.el;

import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.hw.sml.core.resolver.JsEngine;
import org.hw.sml.support.ioc.BeanHelper;

public class JsEl implements El{

	@Override
	public boolean parser(String elp,Map<String, Object> varMap) throws Exception{
		// A "#{...}" expression goes to BeanHelper.eval. Any result whose text is not "true"
		// (ignoring case) gives false.
		if(elp.startsWith("#{") && elp.endsWith("}")){
			return Boolean.parseBoolean(String.valueOf(BeanHelper.eval(elp, varMap))); 
		}
		for(Map.Entry<String, Object> entry:varMap.entrySet()){
			// Otherwise each "@key" that no word character follows (so "@a" leaves "@ab" alone) is
			// replaced as plain text by the value's string form.
			elp = elp.replaceAll("@"+Pattern.quote(entry.getKey())+"(?!\\w)", Matcher.quoteReplacement(String.valueOf(entry.getValue())));
		}
		return parser(elp);
	}
	
	public boolean parser(String elp) throws ScriptException{
		
		for(ElOprator elOp:EnumSet.allOf(ElOprator.class)){
			// An operator name is replaced only when it has a space on each side.
			elp = elp.replace(" "+elOp.name+" ", elOp.op);
		}
		return JsEngine.evelBoolean(elp);
	}

}
