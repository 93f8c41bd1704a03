/*
 * Exposes file upload, download, inline display and deletion as "fs" resource endpoints, handing
 * storage and metadata work to the injected service. Export and show first look up the stored file
 * record by id and table name, then return a Downloader whose execute streams the file from the
 * record's file_url into the downloader's output stream. The file bytes are therefore read only
 * when execute runs, while the length and name come from the record itself.
 */
package org.hw.sml.manager.support.file;

import java.util.Map;

import org.hw.sml.manager.model.Downloader;
import org.hw.sml.manager.model.Uploader;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Maps;
import org.hw.sml.tools.WebTools;

import fi.iki.elonen.NanoHTTPD;

@Bean
@SmlResource("fs")
public class SmlFileMgtResource {
	@Inject
	private SmlFileMgtService smlFileMgtService;

	@SmlResource("upload")
	public Object upload(@Param(value="dir",defaultValue="default") String dir, Uploader uploader) throws Exception {
		
		String id = smlFileMgtService.upload(dir,uploader.getFileWithoutPath(),uploader.getFields(),uploader.getIs());
		return Maps.newMap("id",id,"filename",uploader.getFileWithoutPath());  
	}
	@SmlResource("export")
	public Downloader exportFile(@Param(value="id") final String id,@Param(value="tableName")final String tableName) throws Exception {
		// Looking the record up first makes an unknown id fail with the service's not-found error
		// before any Downloader is built.
		final Map<String,Object> commonFile=smlFileMgtService.getCommonFile(id,tableName);
		Downloader downloader = new Downloader() {
			@Override
			public void execute() throws Exception {
				smlFileMgtService.exportFile(commonFile.get("file_url").toString(), getOs());
			}
		};
		// Length and name come from the record's file_size and file_name columns, not from the
		// stored object.
		downloader.setLength(MapUtils.getInt(commonFile, "file_size")); 
		downloader.setName(commonFile.get("file_name").toString());
		return downloader;   
	}

	@SmlResource(method="GET",value="show")
	public Downloader showFile(@Param(value="id") final String id,@Param(value="tableName")final String tableName) throws Exception {
		final Map<String,Object> commonFile=smlFileMgtService.getCommonFile(id,tableName); 
		final String filename = commonFile.get("file_name").toString();
 
		Downloader sd = new Downloader.ShowDownloader() {
			@Override
			public void execute() throws Exception {
				smlFileMgtService.exportFile(commonFile.get("file_url").toString(), getOs());
			}
		};
		sd.setLength(MapUtils.getInt(commonFile, "file_size")); 
		sd.setName(commonFile.get("file_name").toString());
		sd.setProduces(NanoHTTPD.getMimeTypeForFile(filename));
		
		return sd ;   
	}
	@SmlResource("delete")
	public Object deleteFile(@Param(value="id") String id,@Param(value="tableName")String tableName) throws Exception {
		// deleteById returns true once the metadata delete has run, so the built result reflects
		// that call rather than the stored object's removal.
		return WebTools.buildResult(smlFileMgtService.deleteById(id,tableName));   
	}
}
