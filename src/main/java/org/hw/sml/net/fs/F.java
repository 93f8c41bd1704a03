/*
 * Holds the attributes of one directory entry as plain mutable properties: its name, its path,
 * whether it is a directory or a file, its last-modified time, its length and a permission string.
 * Nothing here checks or derives a value; each setter stores what it is given.
 */
package org.hw.sml.net.fs;

import java.util.Date;

/**
 * a file or a folder of a Fs
 */
public class F {
	/**
	 * The only two kinds an entry can be; fileType stays null until it is set.
	 */
	public enum FT {
		dir, file
	}

	private String filename;
	private FT fileType;
	private Date lasttime;
	private long length;
	private String perm;
	private String filepath;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public FT getFileType() {
		return fileType;
	}

	public void setFileType(FT fileType) {
		this.fileType = fileType;
	}

	public Date getLasttime() {
		return lasttime;
	}

	public void setLasttime(Date lasttime) {
		this.lasttime = lasttime;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public String getPerm() {
		return perm;
	}

	public void setPerm(String perm) {
		this.perm = perm;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
}
