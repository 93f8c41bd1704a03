package org.hw.sml.net;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

/**
 * ftp://user:password@host[:port]/path[?dirStrategy=default]
 */
public class Ftps {

	/**
	 * the folders to look in for a pre-path
	 */
	public interface DirStrategy {
		String[] getDir(String prePath, Map<String, String> params);
	}

	public static Map<String, DirStrategy> dirStrategys = MapUtils.newConcurrentHashMap();
	static {
		// each {pattern} of the pre-path becomes the current time in that date pattern
		dirStrategys.put("default", new DirStrategy() {
			public String[] getDir(String prePath, Map<String, String> params) {
				Matcher m = Pattern.compile("\\{([^}]+)\\}").matcher(prePath);
				StringBuffer sb = new StringBuffer();
				while (m.find())
					m.appendReplacement(sb, Matcher.quoteReplacement(DateTools.getFormatTime(new Date(), m.group(1))));
				m.appendTail(sb);
				return new String[] { sb.toString() };
			}
		});
	}

	private Urls urls;
	private FTPClient ftpClient = new FTPClient();
	private DirStrategy dirStrategy;

	public static Ftps newFtps(String url) {
		Ftps ftps = new Ftps();
		ftps.urls = Urls.newUrls(url);
		if (ftps.urls.getParams().containsKey("dirStrategy"))
			ftps.dirStrategy = dirStrategys.get(ftps.urls.get("dirStrategy", "default"));
		return ftps;
	}

	public Urls getUrls() {
		return urls;
	}

	/**
	 * passive mode, binary files
	 */
	public void login() throws IOException {
		ftpClient.setControlEncoding("UTF-8");
		ftpClient.connect(urls.getHost(), urls.getPort());
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login(urls.getUsername(), urls.getPassword())) {
			String reply = ftpClient.getReplyString();
			disConnect();
			throw new IOException("ftp login [" + urls.getHost() + ":" + urls.getPort() + "] refused: " + reply);
		}
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void cd(String path) throws IOException {
		if (!ftpClient.changeWorkingDirectory(path))
			throw new IOException("ftp cd [" + path + "] failed: " + ftpClient.getReplyString());
	}

	public void cd() throws IOException {
		if (urls.getPrePath().length() > 0)
			cd(urls.getPrePath());
	}

	public String[] ls() throws IOException {
		return ftpClient.listNames(urls.getPrePath());
	}

	/**
	 * the files of the pre-path (or of the strategy's folders) whose name matches the last path
	 */
	public List<String> list() throws IOException {
		List<String> result = MapUtils.newArrayList();
		String[] dirs = new String[] { urls.getPrePath() };
		if (dirStrategy != null && urls.getPrePath().contains("{") && urls.getPrePath().contains("}"))
			dirs = dirStrategy.getDir(urls.getPrePath(), urls.getParams());
		for (String dir : dirs) {
			for (FTPFile file : ftpClient.listFiles(dir)) {
				if (file.getName().matches(urls.getLastPath()))
					result.add(dir + (dir.endsWith("/") ? "" : "/") + file.getName());
			}
		}
		return result;
	}

	public InputStream get(String path) throws IOException {
		InputStream is = ftpClient.retrieveFileStream(path);
		if (is == null)
			throw new IOException("ftp get [" + path + "] failed: " + ftpClient.getReplyString());
		return new FilterInputStream(is) {
			public void close() throws IOException {
				super.close();
				ftpClient.completePendingCommand();
			}
		};
	}

	public void get(String path, OutputStream os) throws IOException {
		if (!ftpClient.retrieveFile(path, os))
			throw new IOException("ftp get [" + path + "] failed: " + ftpClient.getReplyString());
	}

	public void put(String path, InputStream is) throws IOException {
		try {
			if (!ftpClient.storeFile(path, is))
				throw new IOException("ftp put [" + path + "] failed: " + ftpClient.getReplyString());
		} finally {
			is.close();
		}
	}

	public OutputStream put(String path) throws IOException {
		OutputStream os = ftpClient.storeFileStream(path);
		if (os == null)
			throw new IOException("ftp put [" + path + "] failed: " + ftpClient.getReplyString());
		return new FilterOutputStream(os) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				super.close();
				ftpClient.completePendingCommand();
			}
		};
	}

	public int del(String path) throws IOException {
		return ftpClient.deleteFile(path) ? 1 : 0;
	}

	/**
	 * makes each missing level
	 */
	public void mkdir(String path) throws IOException {
		String dir = path.startsWith("/") ? "/" : "";
		for (String part : path.split("/")) {
			if (part.length() == 0)
				continue;
			dir = dir + part;
			if (!exists(dir.contains("/") ? dir.substring(0, dir.lastIndexOf("/")) : "", part))
				ftpClient.makeDirectory(dir);
			dir = dir + "/";
		}
	}

	public void rename(String from, String to) throws IOException {
		if (!ftpClient.rename(from, to))
			throw new IOException("ftp rename [" + from + "] failed: " + ftpClient.getReplyString());
	}

	public boolean exists(String dir, String name) throws IOException {
		for (FTPFile file : ftpClient.listFiles(dir)) {
			if (file.getName().equals(name))
				return true;
		}
		return false;
	}

	public String workingDirectory() throws IOException {
		return ftpClient.printWorkingDirectory();
	}

	public FTPClient getFtpClient() {
		return ftpClient;
	}

	public DirStrategy getDirStrategy() {
		return dirStrategy;
	}

	public void disConnect() {
		try {
			if (ftpClient.isConnected()) {
				ftpClient.logout();
				ftpClient.disconnect();
			}
		} catch (IOException e) {
		}
	}
}
