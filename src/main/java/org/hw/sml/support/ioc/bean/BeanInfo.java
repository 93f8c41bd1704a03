/*
 * Describes one bean created by either of two paths. The properties constructor parses a string
 * map for class, init and destroy methods, delay settings and `p-` field values. It defers
 * instantiation to `initBean(profile)`, which skips the bean when its profile does not match. The
 * annotation constructor scans methods and fields for `Init`, `Stop`, `Val` and `Inject` and
 * instantiates at once. `define` records which path built it.
 */
package org.hw.sml.support.ioc.bean;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Init;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.support.ioc.annotation.Stop;
import org.hw.sml.support.ioc.annotation.Val;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;
import org.hw.sml.tools.Strings;

public class BeanInfo {
	private String name;
	private String classpath;
	private Class<?> clazz;
	private String profile;
	private String scope="single";
	private Object bean;
	private String define;
	/**
	 * Property values keyed by field name with the `p-` prefix removed, for example "p-url"
	 * becomes "url".
	 */
	private Map<String, String> fields = MapUtils.newHashMap();
	/**
	 * Keys are field names, or "method:" plus the method name, so method entries cannot collide
	 * with fields.
	 */
	private Map<String, Val> valFields = MapUtils.newHashMap();
	private Map<String, Inject> injectFields = MapUtils.newHashMap();
	private String[] initMethod;
	private boolean initIsDelay;//是否需要延迟加载
	private int initSleepSeconds;//多长时间后执行. 到时间后第一次执行该bean时候进行等待.
	private String[] destoryMethod; 
	
	@SuppressWarnings("unchecked")
	public BeanInfo(String beanName,String beanInfo){
		// A name such as "ds(dev)" becomes name "ds", and the profile is read between the
		// parentheses. A name without that form has no profile.
		if(beanName.endsWith(")") && beanName.contains("(")){
			name = beanName.substring(0,beanName.indexOf("("));
			profile = RegexUtils.subString(beanName, "(", ")");
		}else{
			name = beanName;
		}
		
		define = "properties";
		
		Map<String, String> bis = MapUtils.transMapFromStr(beanInfo);
		if(!bis.containsKey("class"))
			throw new RuntimeException("bean "+" not find prop[class]");
		classpath = bis.get("class");
		if(bis.containsKey("init-method")){
			// Comma-separated, so "init,start" gives two method names. `isDelay` and `sleep` are
			// read only when `init-method` is present.
			initMethod = bis.get("init-method").split(",");
			initIsDelay = MapUtils.getBoolean(bis, "isDelay", false);
			initSleepSeconds = MapUtils.getInt(bis, "sleep", 0);
		}
		if(bis.containsKey("destory-method") || bis.containsKey("stop-method")){
			// Either key is accepted, and its value is split on commas like the init list.
			destoryMethod = MapUtils.getsString(bis, "destory-method","stop-method").split(",");
		}
		for(Map.Entry<String, String> entry:bis.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			if(key.startsWith("p-")){
				// `replaceFirst` removes the leading "p-" because the key is known to start with
				// it.
				fields.put(key.replaceFirst("p-", ""), value);
			}
		}
	}
	
	public boolean initBean(String profile){
		// A bean without its own profile is created for any profile. Otherwise it is created only
		// on an exact match, and on a mismatch it returns false with `bean` left null.
		if(SmlTools.isNotEmpty(this.profile)){
			if(!this.profile.equals(profile))return false;
		}
		initBean();
		return true;
	}
	
	
	@SuppressWarnings("unchecked")
	private void initBean(){
		// "[java.lang.String]" creates a String array with one slot per `p-` entry. `classpath` is
		// rewritten without the brackets, so afterwards it holds the element class name.
		if(classpath.startsWith("[") && classpath.endsWith("]")){
			classpath = classpath.substring(1,classpath.length()-1);
			try{
				bean = Array.newInstance(Class.forName(classpath), fields.size());
			}catch(Exception e){
				throw new RuntimeException("create bean["+classpath+"] error ["+e.getMessage()+"]");
			}
		}else{
			bean = ClassUtil.newInstance(classpath);
		}
	}
	
	public BeanInfo(Bean aBean,Class<?> cBean){
		this.name = aBean.value();
		if(SmlTools.isEmpty(name)){
			// With no explicit name, the simple class name is used with its first letter
			// lowercased, so "UserService" becomes "userService".
			name=new Strings(cBean.getSimpleName()).toLowerCaseFirst();
		}
		
		define = "annotation";
		
		this.clazz = cBean;
		this.classpath = cBean.getName();
		Method methods[] = ClassUtil.getMethods(cBean);
		List<String> ibs = MapUtils.newArrayList();
		List<String> dbs = MapUtils.newArrayList();
		for(Method method:methods){
			Init init = method.getAnnotation(Init.class);
			Stop stop = method.getAnnotation(Stop.class);
			Val val = method.getAnnotation(Val.class);
			Inject inj = method.getAnnotation(Inject.class);
			String methodName = method.getName();
			if(init!=null){
				ibs.add(methodName);
				// Delay settings are overwritten by each delayed `Init` method found, so the last
				// one visited wins.
				if(init.isDelay()){
					initIsDelay = true;
					initSleepSeconds = init.sleep();
				}
			}
			if(stop!=null){
				dbs.add(methodName);
			}
			if(val!=null)
				valFields.put("method:"+methodName, val);
			if(inj!=null)
				injectFields.put("method:"+methodName, inj);
		}
		// The arrays stay null when no method carries the annotation, which is the same as the
		// properties path when the keys are absent.
		if(!ibs.isEmpty())
			this.initMethod = ibs.toArray(new String[ibs.size()]);
		if(!dbs.isEmpty())
			this.destoryMethod = dbs.toArray(new String[dbs.size()]);
		
		for(Field field:ClassUtil.getFields(cBean)){
			String fieldName = field.getName();
			Val val = field.getAnnotation(Val.class);
			Inject inj = field.getAnnotation(Inject.class);
			if(val!=null)
				valFields.put(fieldName, val);
			if(inj!=null)
				injectFields.put(fieldName, inj);
		}
		
		try{
			// Needs an accessible no-argument constructor. Any failure is rethrown as a
			// `RuntimeException` naming the class.
			bean = clazz.newInstance();
		}catch(Exception e){
			throw new RuntimeException("create bean["+classpath+"] error ["+e.getMessage()+"]");
		}
		
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getClasspath() {
		return classpath;
	}
	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}
	public String getProfile() {
		return profile;
	}
	public void setProfile(String profile) {
		this.profile = profile;
	}
	public Object getBean() {
		return bean;
	}
	public void setBean(Object bean) {
		this.bean = bean;
	}

	public String getDefine() {
		return define;
	}

	public void setDefine(String define) {
		this.define = define;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	public void setFields(Map<String, String> fields) {
		this.fields = fields;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;
	}

	public String[] getInitMethod() {
		return initMethod;
	}

	public void setInitMethod(String[] initMethod) {
		this.initMethod = initMethod;
	}

	public String[] getDestoryMethod() {
		return destoryMethod;
	}

	public void setDestoryMethod(String[] destoryMethod) {
		this.destoryMethod = destoryMethod;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public boolean isInitIsDelay() {
		return initIsDelay;
	}

	public void setInitIsDelay(boolean initIsDelay) {
		this.initIsDelay = initIsDelay;
	}

	public int getInitSleepSeconds() {
		return initSleepSeconds;
	}

	public void setInitSleepSeconds(int initSleepSeconds) {
		this.initSleepSeconds = initSleepSeconds;
	}
	/**
	 * Both checks compare against the value set by the constructors, or a later `setDefine` call.
	 */
	public boolean propertiesDefine(){
		return define.equals("properties");
	}
	
	public boolean annoDefine(){
		return define.equals("annotation");
	}

	public Map<String, Val> getValFields() {
		return valFields;
	}

	public Map<String, Inject> getInjectFields() {
		return injectFields;
	}
	
	
}
