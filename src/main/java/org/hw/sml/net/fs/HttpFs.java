/*
 * Fs over a remote HTTP service: each operation becomes a GET or POST to an endpoint under
 * urlForHttpPre, which bind builds from the URL's scheme, host, port and path plus "/web/". The
 * fileType parameter selects the endpoint family used for file calls. No connection state is kept,
 * so login, cd and disConnect do nothing. Responses are read as JSON or plain text.
 */
package org.hw.sml.net.fs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.Maps;
import org.hw.sml.tools.Urls;

/**
 * <b>function:</b> 基于HTTP 的服务端协议操作
 */
public class HttpFs extends AFs {

	/**
	 * Built once in bind; every request URL is appended to it.
	 */
	private String urlForHttpPre;

	private String fileType = "file";

	@Override
	public String pwd() throws Exception {
		return "./";
	}

	@Override
	public void bind(String url) {
		this.urls = Urls.newUrls(url);
		urlForHttpPre = this.urls.getSchema() + "://" + this.urls.getHost() + ":" + this.urls.getPort() + "/"
				+ this.urls.getPath() + "/web/";
		// Defaults to "file" when the URL has no fileType parameter.
		fileType = this.urls.get("fileType", "file");
	}

	@Override
	public void login() throws Exception {
	}

	@Override
	public void cd(String filepath) throws Exception {
	}

	@Override
	public void cd() throws Exception {
	}

	@Override
	public List<F> lsf(String filepath) throws Exception {
		// The response is mapped straight onto an array of F, sorted by filename ascending as the
		// request parameters ask.
		String ul = urlForHttpPre + "support/" + fileType + "/ls?NOWRAPPER=true";
		String res = Https.newGetHttps(ul).param("orderName", "filename").param("orderType", "asc")
				.param("filepath", filepath).execute();
		return JsonMapperFactory.createJsonMapper().toArray(res, F.class);
	}

	@Override
	public String[] ls() throws Exception {
		// Lists "./" on the server; ls(String) from AFs turns lsf results into names.
		return ls("./");
	}

	@Override
	public InputStream get(String filepath) throws Exception {
		String ul = urlForHttpPre + "support/" + fileType + "/export";
		// The stream from the executed request is returned unread; the caller must read and close
		// it.
		Https https = Https.newGetHttps(ul).onlyIs().param("filepath", filepath);
		https.execute();
		return https.getInputStream();
	}

	@Override
	public void get(String filepath, OutputStream os) throws Exception {
		InputStream is = get(filepath);
		// Closes both streams, including the caller's os.
		IOUtils.copy(os, is);
		IOUtils.safeClose(is);
		IOUtils.safeClose(os);
	}


	@Override
	public void put(String filepath, InputStream is) throws Exception {
		// Uploads with backup set to true.
		put(filepath, true, is);
	}

	public void put(String filepath, boolean backup, InputStream is) throws Exception {
		String ul = urlForHttpPre + "support/" + fileType + "/uploadForIs";
		// A form POST with the stream as body and backup and filepath as parameters.
		Https.newPostFormHttps(ul).param("backup", backup).body(is).param("filepath", filepath).execute();
	}

	@Override
	public OutputStream put(String filepath) throws Exception {
		// Streaming uploads are not offered; callers must use put(filepath, is).
		throw new IllegalAccessException();
	}

	@Override
	public int del(String filepath) throws Exception {
		String ul = urlForHttpPre + "support/" + fileType + "/del";
		String res = Https.newGetHttps(ul).param("authkey", Https.Base64.decodeString("ZWFzdGNvbSEyMyQ=")).param("author", Https.Base64.decodeString("aHVhbmd3ZW4=")).param("filepath", filepath).execute();
        // A response whose data field is true maps to 1; a response that parses to null maps to 0.
        Map<String, Object> result = JsonMapperFactory.createJsonMapper().toObj(res, Map.class);
        return result != null && (Boolean) result.get("data") ? 1 : 0;
	}

	@Override
	public int delDir(String filepath) throws Exception {
        return del(filepath);
	}

	@Override
	public int mkdir(String filepath) throws Exception {
		String ul = urlForHttpPre + "support/" + fileType + "/mkdir";
		// Splits at the last slash, and dir keeps its leading slash: "/a/b/c" gives filepath
		// "/a/b" and dir "/c". A path with no slash makes lastIndexOf return -1, and substring
		// then throws.
		String fp = filepath.substring(0, filepath.lastIndexOf("/"));
		String dir = filepath.substring(filepath.lastIndexOf("/"));
		String res = Https.newPostBodyHttps(ul).body(JsonMapperFactory.createJsonMapper().toJson(Maps.newMap("authkey", Https.Base64.decodeString("ZWFzdGNvbSEyMyQ="), "author",
                Https.Base64.decodeString("aHVhbmd3ZW4="), "dir", dir, "filepath", fp))).execute();
        Map<String, Object> result = JsonMapperFactory.createJsonMapper().toObj(res, Map.class);
		return result != null && (Boolean) result.get("data") ? 1 : 0;
	}

	@Override
	public String cmd(String execute) throws Exception {
		// Posts the command text as the body and returns the response's data field as text, or
		// null when the response parses to null.
		String ul = urlForHttpPre + "support/bsh/testBashEval";
		String res = Https.newPostBodyHttps(ul).body(execute).execute();
		Map<String, Object> result = JsonMapperFactory.createJsonMapper().toObj(res, Map.class);
		return result != null ? result.get("data").toString() : null;
	}

	@Override
	public Object getClient() {
		return null;
	}

	@Override
	public void disConnect() {

	}

	@Override
	public boolean rename(String filepath, String oriname, String targetfilename) throws Exception {
		return false;
	}

	@Override
	public boolean exists(String filepath) throws Exception {
		String ul = urlForHttpPre + "support/" + fileType + "/exists?NOWRAPPER=true";
		// The plain response body is read as a boolean; anything other than "true", ignoring case,
		// gives false.
		return Boolean.valueOf(Https.newGetHttps(ul).param("filepath", filepath).execute());
	}
}
