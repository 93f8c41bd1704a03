/*
 * Stores uploaded files on a file system addressed by URL and keeps one metadata row per upload
 * through named SQL markups. Upload spools the stream to a temp file, picks a stored name (random
 * uuid or content hash), builds a path under the base dir, writes the file and saves the record.
 * Export and delete look the record up and open a fresh file system connection per call,
 * disconnecting in finally whenever one was created.
 */
package org.hw.sml.manager.support.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.excption.Exception404;
import org.hw.sml.manager.support.SmlSupportAssister;
import org.hw.sml.manager.support.tools.Hashs;
import org.hw.sml.net.fs.AFs;
import org.hw.sml.net.fs.Fs;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Init;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.Files;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.Maps;

@Bean(prefix="upms.commonfile")
public class SmlFileMgtService {
	/**
	 * Base location against which every stored relative path is resolved; params is appended to
	 * each URL built from it.
	 */
	private String dir="file://localhost/../upload/commonfile/";
	private String params = "";
	/**
	 * When true, files are named by content hash so identical uploads share one stored object, and
	 * delete then leaves stored objects in place.
	 */
	private boolean filehash;
	/**
	 * Date pattern for a subfolder level, used only when filehash is off and the pattern is
	 * non-empty.
	 */
	private String format = "yyyyMM";
	@Inject
	private SmlSupportAssister smlSupportAssister;
	@Inject(required=false)
	private DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate;

	
	@Init
	public void init() {
		// Ensures the base ends with a slash before any path is built from it.
		dir = dir.endsWith("/") ? dir : dir+"/";
	}
	
	public Map<String, Object> getCommonFile(String id,String tableName) {
		// The first matching row wins; no rows raises the not-found exception.
		List<Map<String, Object>> datas=(List)delegatedSqlMarkupAbstractTemplate.query("upms-commonfiles-qry", Maps.newMap("id",id,"tableName",tableName)); 
		if(datas.size() == 0)
			throw new Exception404("id["+id+"] not found"); 
		return datas.get(0);
	}
	public int saveCommonFile(String id, String filename, String file_url,
			String file_size, Map<String, String> params) {
		Map<String, String> doParams = Maps.newMap("id",id,"file_name",filename,"file_url",file_url,"file_size",file_size);
		// The caller's params map is modified: id, file_name, file_url and file_size override any
		// same-named keys, and the whole map feeds the update.
		params.putAll(doParams);
		return delegatedSqlMarkupAbstractTemplate.update("upms-comonfiles-update", params);
	}
	
	public void exportFile(String filepath,OutputStream os) throws Exception {
		Fs fs= null ; 
		try {
			String url =AFs.buildFilepath(dir,filepath)+params;
			fs = Fs.FsFactory.createFs(url);
			fs.login();
			fs.get(fs.getUrls().getPath(), os);
		} finally { 
			if(fs != null)
				fs.disConnect();
		}
	}
	
	public String upload(String prefix,String filename,Map<String,String> params,InputStream is) throws Exception {
		checkPrefix(prefix);
		// The record id is separate from the stored name, so several records can point at one
		// hashed file.
		String id = DateTools.uuid();
		File tempFile = null;
		Fs fs = null;
		try {
			// Spooling to a temp file gives the size and lets the content be read twice when
			// hashing.
			tempFile = File.createTempFile("sml","upload");
			String storedName = DateTools.uuid(); 
			try (OutputStream fos = new FileOutputStream(tempFile)) {
				IOUtils.copy(fos,is);
			}
			long filesize=tempFile.length();
			is = new FileInputStream(tempFile);
			if(this.filehash){
				// Hashing consumes the stream, so a new stream over the temp file is opened for
				// the write.
				storedName = Hashs.hashfile(is);
				is = new FileInputStream(tempFile);
			}
			// The original extension is kept, e.g. "report.pdf" becomes "<uuid>.pdf".
			storedName+="."+Files.getFileSuffix(filename);
			String filepath=prefix+"/"+storedName;
			
			// With prefix "docs" and the default pattern the path becomes "docs/<yyyyMM
			// value>/<uuid>.pdf"; in hash mode it stays "docs/<hash>.pdf" so identical content
			// maps to the same path.
			if(!this.filehash && SmlTools.isNotEmpty(format))  {
				filepath=prefix+"/"+DateTools.getFormatTime(DateTools.date(),format)+"/"+storedName;
			}
			
			String url =AFs.buildFilepath(dir,filepath)+this.params;
			fs= Fs.FsFactory.createFs(url);
			fs.login();
			/*
			文件夹处理
			*/
			fs.mkdir(fs.getUrls().getPrePath());
			boolean exists = false;
			// Existence is checked only in hash mode, where an existing object already holds
			// identical content and the write is skipped.
			if(this.filehash)
				exists = fs.exists(fs.getUrls().getPath());
			if(!exists || !this.filehash) {
				fs.put(fs.getUrls().getPath(), is);
			}
			
			// The record is saved even when the write was skipped, so each upload gets its own id.
			saveCommonFile(id,filename,filepath,String.valueOf(filesize),params);
		} finally { 
			// Runs on success and failure alike: disconnect, close the last opened stream and
			// remove the temp file.
			if(fs != null)
				fs.disConnect();
			IOUtils.safeClose(is);
			IOUtils.safeDeleteFile(tempFile);
		}
		return id;
	}

	private static void checkPrefix(String prefix) {
		if(prefix == null)
			return;
		// Splits on both slash kinds and rejects any ".." segment, e.g. "a/../b" or "a\\..\\b"
		// throws.
		for(String segment : prefix.split("[/\\\\]")) {
			if(segment.trim().equals(".."))
				throw new IllegalArgumentException("dir["+prefix+"] is invalid");
		}
	}

	public boolean deleteById(String id,String tableName) throws Exception {
		// In hash mode a stored object may be shared by other records, so only the record is
		// removed.
		if(!this.filehash){
			Map<String, Object> commonFile=getCommonFile(id,tableName);
			String fileUrl = commonFile.get("file_url").toString();
			String url = AFs.buildFilepath(dir,fileUrl)+params;
			
			Fs fs =null;
			try {
				fs = Fs.FsFactory.createFs(url);
				fs.login();
				int size = fs.del(fs.getUrls().getPath());
				LoggerHelper.getLogger().debug(getClass(), "del-["+id+"]-"+size);
			} catch (Exception e) {
				LoggerHelper.getLogger().error(getClass(), "del-["+id+"]-"+e.getMessage());
			}finally { 
				if(fs != null)
					fs.disConnect();
			}
		}
		// Deletion reuses the update markup, signalled by opType "delete".
		delegatedSqlMarkupAbstractTemplate.update("upms-comonfiles-update", Maps.newMap("opType","delete","id",id,"tableName",tableName));
		return true;
	}
	
}
