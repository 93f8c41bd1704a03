/*
 * Compiles Java source text at runtime with javac's Main from tools.jar and loads the output
 * through a HotSwapClassloader. The one-argument defineClass extracts the package and the public
 * class name. The three-argument form then writes the source, compiles it, loads the classes and
 * deletes the files. classDir is static, so all instances share one working directory.
 */
package org.hw.sml.support.vm;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hw.sml.tools.Assert;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.RegexUtils;

/**
 * 利用tools.jar中的javac进行源代码的编译
 */
public class JavaExecuter {
	
	static String classDir = System.getProperty("user.dir") + "/javatemplate/classes";

	private HotSwapClassloader classLoader;
	
	public JavaExecuter(HotSwapClassloader classLoader) {
		this.classLoader = classLoader;
	}
	
	public JavaExecuter() {
		this.classLoader = new HotSwapClassloader();
	}
	
	public Class<?> defineClass(String javaStr) throws Exception {
		String packageName = "";
		String filename = "";
		// Only source whose trimmed text begins with "package" gets a package; a leading comment
		// leaves the package empty.
		if(javaStr.trim().startsWith("package")) {
			packageName = RegexUtils.subString(javaStr, "package", ";").trim();
		}
		
		// Runs of whitespace collapse to one space, so spacing like "public   class Foo" still
		// matches; filename stays empty if no public class is found.
		String tempJavaStr = javaStr.replaceAll("\\s{2,}", " ");
		if(tempJavaStr.contains("public class ")) {
			Pattern pt = Pattern.compile("public class (\\w+)");
			Matcher mt = pt.matcher(tempJavaStr);
			if(mt.find()) {
				filename = RegexUtils.matchSubString("public class (\\w+)", mt.group())[0];
			}
		}
		
		return this.defineClass(javaStr, packageName, filename);
	}
	
	public Class<?> defineClass(String javaStr, String packageName, String filename) throws Exception {
		packageName = (packageName == null) ? "" : packageName;
		// E.g. package "a.b" with filename "Foo" gives fileDir classDir/a/b/ and source
		// classDir/a/b/Foo.java; an empty package writes straight into classDir.
		String packagePath = packageName.replace(".", "/") + (packageName.length()>0 ? "/" : "");
		String fileDir = classDir + "/" + packagePath;
		
		new File(fileDir).mkdirs();
		String javaFile = fileDir + filename + ".java";
		File file = new File(javaFile); 
		String classFile = fileDir + filename + ".class";
		new File(classFile).deleteOnExit();
		
		PrintWriter pw = new PrintWriter(file);
		pw.append(javaStr);
		pw.close();

		// Checked first so that a missing tools.jar gives this message instead of a
		// ClassNotFoundException from forName.
		Assert.isTrue(ClassUtil.hasClass("com.sun.tools.javac.Main"), "classpath not config tools.jar");
		Class<?> c=Class.forName("com.sun.tools.javac.Main");
        Method method = ClassUtil.getMethod(c, "compile", String[].class);
        // Main.compile returns 0 on success; any other status deletes the source and fails.
        int status = (Integer) method.invoke(null, new Object[]{new String[]{"-d", classDir, javaFile}});
        if(status != 0) {
        	delete(new File(javaFile));
        	throw new Exception("语法有错");
        }

		Class<?> clazz = null;
		
		// Nested and anonymous classes (Foo$1.class) are loaded too. Prefix matching means filename
		// Foo also picks up FooBar.class.
		for(File f : new File(fileDir).listFiles(new FileNameFilter(filename))) {
			try (InputStream is = new FileInputStream(f)) {
				byte [] bs = IOUtils.toBytes(is, "utf-8");
				// The named class is defined with a null name and returned; the others get
				// package-qualified names from their file names, e.g. a/b/ with Foo$1.class gives
				// a.b.Foo$1.
				if(f.getName().equals(filename + ".class")) {
					clazz = classLoader.loadByte(bs);
				} else {
					classLoader.loadByte(packagePath.replace("/", ".") + f.getName().replace(".class", ""), bs);
				}
			} catch (IOException e) {
				// A read failure is only printed: the file is still deleted, and if it was the
				// main class, null is returned.
				e.printStackTrace();
			}
			delete(f);
		}
		delete(new File(javaFile));
		return clazz;
	}

	private static class FileNameFilter implements FileFilter{
		String filename;
		public FileNameFilter(String filename) {
			this.filename = filename;
		}

		@Override
		public boolean accept(File pathname) {
			if(pathname.getName().startsWith(filename) && pathname.getName().endsWith(".class")) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Removes the files now, so a later compile does not load them again.
	 */
	public static void delete(File ...files) {
		// The results of File.delete are ignored, so a file that cannot be removed stays without
		// notice.
		for(File file : files) {
			file.delete();
		}
	}
}
