/*
 * Defines classes from raw bytecode, with this class's own loader as parent.
 */
package org.hw.sml.support.vm;

/**
 * 自定义ClassLoader用于加载热替换的类
 */
public class HotSwapClassloader extends ClassLoader {
	
	public HotSwapClassloader() {
		super(HotSwapClassloader.class.getClassLoader());
	}
	
	/**
	 * Passing a null name lets defineClass take the class name from the bytes.
	 */
	public Class<?> loadByte(byte [] classByte) {
		return loadByte(null, classByte);
	}
	
	public Class<?> loadByte(String name, byte [] classByte) {
        return defineClass(name, classByte, 0, classByte.length);
    }
}
