/*
 * Unix-style file helpers: permission bits rendered the way ls shows them, reading a file's last
 * lines backwards with an optional regex filter, recursive listing, and zip packing and unpacking.
 * Permission ints follow the octal mode layout, where the bit index is the category (owner 6,
 * group 3, public 0) plus the type (read 2, write 1, execute 0).
 */
package org.hw.sml.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 
 * 文件操作，unix
 *
 */
public class Files {

	public final static int CAT_OWNER = 6;
	public final static int CAT_GROUP = 3;
	public final static int CAT_PUBLIC = 0;

	public final static int TYPE_READ 		= 2;
	public final static int TYPE_WRITE 	= 1;
	public final static int TYPE_EXECUTE 	= 0;

	private static boolean in(String line, String regexp){
		if(RegexUtils.matchGroup(regexp, line).size()>0){
			return true;
		}
		return false;
	}

	public static int setPermission(int perms, int perm, boolean hasPermission) {
		// Example: owner read is 6 + 2 = 8, so the mask is 1 << 8 = 256, ORed in when granting and
		// cleared with ~256 otherwise.
		perm = 1 << perm;
		return hasPermission ? perms | perm : perms & ~perm;
	}

	public static boolean hasPermission(int perms, int perm) {
		return ((perms >> perm) & 1) == 1;
	}

	public static int getPermissions(File file) {
		// Only the owner bits come from the File checks, so the group and public bits stay 0.
		int perms = 0;
		perms = setPermission(perms, (CAT_OWNER + TYPE_READ), file.canRead());
		perms = setPermission(perms, (CAT_OWNER + TYPE_WRITE), file.canWrite());
		perms = setPermission(perms, (CAT_OWNER + TYPE_EXECUTE), file.canExecute());
		return perms;
	}

	public static <F> String getPermission(File file) {
		String perm = "";

		int perms = getPermissions(file);
		// A readable, writable, non-executable file gives "-rw-------"; a directory starts with
		// 'd'.
		perm += file.isDirectory() ? 'd' : '-';
		perm += hasPermission(perms, (CAT_OWNER + TYPE_READ)) ? 'r' : '-';
		perm += hasPermission(perms, (CAT_OWNER + TYPE_WRITE)) ? 'w' : '-';
		perm += hasPermission(perms, (CAT_OWNER + TYPE_EXECUTE)) ? 'x' : '-';

		perm += hasPermission(perms, (CAT_GROUP + TYPE_READ)) ? 'r' : '-';
		perm += hasPermission(perms, (CAT_GROUP + TYPE_WRITE)) ? 'w' : '-';
		perm += hasPermission(perms, (CAT_GROUP + TYPE_EXECUTE)) ? 'x' : '-';

		perm += hasPermission(perms, (CAT_PUBLIC + TYPE_READ)) ? 'r' : '-';
		perm += hasPermission(perms, (CAT_PUBLIC + TYPE_WRITE)) ? 'w' : '-';
		perm += hasPermission(perms, (CAT_PUBLIC + TYPE_EXECUTE)) ? 'x' : '-';

		return perm;
	}

	public static Map<String, String> readLastNLine(File file, Charset charset, int numRead, final int from, String regexp){
		// Keys are the byte offset of the newline before each line, as text, inserted from the end
		// of the file backwards; missing, directory, unreadable or empty files give an empty map.
		Map<String, String> result = MapUtils.newLinkedHashMap();
	    int count = 0;
	    if (!file.exists() || file.isDirectory() || !file.canRead()){
	    	return result;
	    }
	    RandomAccessFile fileRead = null;

	    try{
	    	fileRead = new RandomAccessFile(file,"r");
	    	long length = fileRead.length();
	    	if (length == 0L){
	    		return result;
	    	} else{
	    		// pos is decremented before the first read, so the final byte, typically the
	    		// trailing newline, is never tested and no empty last line appears.
	    		long pos = length - 1;
	    		while (pos > 0){
	    			pos--;
	    			fileRead.seek(pos);
	    			if (fileRead.readByte() == '\n'){
		    			// readLine maps each byte to one char, so getBytes("iso-8859-1") recovers
		    			// the raw bytes before they are decoded with charset.
		    			String line = new String(fileRead.readLine().getBytes("iso-8859-1"), charset);
		    			// A null or empty regexp accepts every line; otherwise in needs
		    			// RegexUtils.matchGroup to return at least one group.
		    			if (regexp==null || regexp.length()==0 || in(line, regexp)){
		    				result.put(pos+"", line);
			    			count++;
		    			}
	    				// Checked only after a newline; a negative numRead never matches, so the
	    				// scan runs to from or to the start.
	    				if (count == numRead){
	    					break;
	    				}
	    			}
	    			if (pos == from){
	    				break;
	    			}
	    		}
	    		// The first line has no newline before it, so it is read from offset 0 once the
	    		// scan reaches the start, under key "0".
	    		if(pos == 0){
	    			fileRead.seek(0);
	    			String line = new String(fileRead.readLine().getBytes("iso-8859-1"), charset);
	    			if (regexp==null || regexp.length()==0 || in(line, regexp)){
	    				result.put(pos+"", line);
		    			count++;
	    			}
	    		}
	    		return result;
	    	}
	    }catch (IOException e){
	    	e.printStackTrace();
	    }finally{
	    	if (fileRead != null){
		    	try {
		    		fileRead.close();
		    	} catch (Exception e1) {
		    	}
	    	}
	    }
	    return result;
	}

	/**
	 * read file
	 * @param file
	 * @param charset
	 * @param numRead
	 * @param from
	 * @param regexp
	 * @return
	 */
	public static String readLastNLineString(File file, Charset charset, int numRead, int from, String regexp){
		// The map runs from the last line backwards, so prepending each value restores file order,
		// e.g. entries last, prev give "prev\nlast".
		Map<String, String> rt =  readLastNLine(file, charset, numRead, from, regexp);
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for(Map.Entry<String, String> entry : rt.entrySet()){
			if(i++ > 0){
				sb.insert(0, "\n");
			}
			sb.insert(0, entry.getValue());
		}

		return sb.toString();
	}

	public static List<String> listFiles(String dir){
		return listFiles(dir, false);
	}

	/**
	 * Searches depth first, and with containDir each directory's path follows its contents; dir
	 * must name a readable directory.
	 */
	public static List<String> listFiles(String dir, boolean containDir){
		List<String> result = MapUtils.newArrayList();
		File file = new File(dir);

		File[] fts = file.listFiles();
		for(File ft : fts){
			if(ft.isDirectory()){
				result.addAll(listFiles(ft.getAbsolutePath(), containDir));
				if(containDir){
					result.add(ft.getAbsolutePath());
				}
			}else{
				result.add(ft.getAbsolutePath());
			}
		}
		return result;
	}

	/**
	 * 压缩指定的文件列表
	 */
	public static void zipFile(String zipFilePath, File [] srcFiles) throws Exception{
		ZipOutputStream zos = null;
		try{
			zos = new ZipOutputStream(new FileOutputStream(new File(zipFilePath)));
			// setEncoding is invoked with GBK only when ClassUtil finds such a method on
			// ZipOutputStream.
			if(ClassUtil.getMethod(ZipOutputStream.class, "setEncoding") != null){
				ClassUtil.invokeMethod(zos, "setEncoding", new Class[]{String.class}, new Object[]{"GBK"});
			}
			for(File file : srcFiles){
				zipEntryFile(file, zos, "");
			}
		}finally{
			IOUtils.safeClose(zos);
		}
	}

	/**
	 * 解压zip文件
	 */
	public static List<String> unzipFile(String zipfilepath, String targetDirFilePath) throws IOException{
		ZipFile zipFile = null;
		try{
			zipFile = new ZipFile(zipfilepath);
			return unzipFile(zipFile, targetDirFilePath);
		}finally{
			IOUtils.safeClose(zipFile);
		}
	}

	public static List<String> unzipFile(ZipFile zipFile, String targetDirFilePath) throws IOException{
		List<String> result = MapUtils.newArrayList();
		// A trailing slash is added so entry names append directly and the parent lookup below
		// always finds a slash.
		targetDirFilePath = targetDirFilePath.endsWith("/") ? targetDirFilePath : (targetDirFilePath + "/");
		String baseDirPath = new File(targetDirFilePath).getCanonicalPath();
		String baseDirPrefix = baseDirPath.endsWith(File.separator) ? baseDirPath : (baseDirPath + File.separator);
		Enumeration<?> zipEntrys = zipFile.entries(); 
		while(zipEntrys.hasMoreElements()){
			ZipEntry entry = (ZipEntry) zipEntrys.nextElement();
			String targetFilepath = targetDirFilePath + entry.getName();
			
			File file = new File(targetFilepath);
			String canonicalFilePath = file.getCanonicalPath();
			// The separator in the prefix stops a sibling such as /out2 from passing for /out; an
			// entry like "../x" aborts the extraction, after earlier entries were written.
			if(!canonicalFilePath.equals(baseDirPath) && !canonicalFilePath.startsWith(baseDirPrefix)){
				throw new IOException("zip entry is outside of the target dir: " + entry.getName());
			}
			
			result.add(entry.getName());
			
			if(entry.isDirectory()){
				file.mkdirs();
				continue;
			}
			// unzip file
			String preTargetFilepath = targetFilepath.substring(0, targetFilepath.lastIndexOf("/"));
			File preDir = new File(preTargetFilepath);
			if(!preDir.exists()){
				preDir.mkdirs();
			}
			
			InputStream is = null;
			OutputStream os = null;
			try{
				is = zipFile.getInputStream(entry);
				os = new FileOutputStream(file);
				IOUtils.copy(os, is);
			}finally{
				IOUtils.safeClose(is);
				IOUtils.safeClose(os);	
			}
		}
		return result;
	}

	private static void zipEntryFile(File file, ZipOutputStream zos, String zpath) throws IOException{
		if(!zpath.equals("")){
			zpath = zpath.endsWith("/") ? zpath : (zpath + "/");
		}
		String filePrePath = zpath + file.getName();
		if(file.isDirectory()){
			File [] fs = file.listFiles();
			// An empty directory gets its own entry ending in "/"; non-empty ones appear only
			// through their files, e.g. "a/b.txt".
			if(fs.length == 0){
				zos.putNextEntry(new ZipEntry(filePrePath + "/"));
				zos.closeEntry();
			}else{
				for(File f : fs){
					zipEntryFile(f, zos, filePrePath);
				}
			}
		}else{
			InputStream is = null;
			try{
				is = new FileInputStream(file);
				zos.putNextEntry(new ZipEntry(filePrePath));
				IOUtils.copy(zos, is);
				zos.closeEntry();
			}finally{
				IOUtils.safeClose(is);
			}
		}
	}
	
	public static String getFileSuffix(String filename){
		// With no dot, lastIndexOf gives -1 and the whole name is returned; "a.tar.gz" gives "gz".
		return filename.substring(filename.lastIndexOf(".") + 1);
	}
}
