package org.hw.sml.manager.model;

import java.io.OutputStream;

/**
 * a download: execute writes the content to getOs(); the http server streams it as an attachment
 */
public abstract class Downloader {
	private OutputStream os;
	private int length;
	private String name;
	private String produces = "application/octet-stream";

	public abstract void execute() throws Exception;

	public OutputStream getOs() {
		return os;
	}

	public void setOs(OutputStream os) {
		this.os = os;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProduces() {
		return produces;
	}

	public void setProduces(String produces) {
		this.produces = produces;
	}

	/**
	 * shown inline instead of as an attachment
	 */
	public static abstract class ShowDownloader extends Downloader {
	}
}
