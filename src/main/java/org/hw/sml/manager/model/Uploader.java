package org.hw.sml.manager.model;

import java.io.InputStream;
import java.util.Map;

/**
 * a multipart upload: the file part and the other form fields
 */
public class Uploader {
	private String filename;
	private Map<String, String> fields;
	private InputStream is;

	public Uploader(String filename, Map<String, String> fields, InputStream is) {
		this.filename = filename;
		this.fields = fields;
		this.is = is;
	}

	/**
	 * the file name without the client's path
	 */
	public String getFileWithoutPath() {
		return filename.substring(Math.max(filename.lastIndexOf("/"), filename.lastIndexOf("\\")) + 1);
	}

	public Map<String, String> getFields() {
		return fields;
	}

	public InputStream getIs() {
		return is;
	}
}
