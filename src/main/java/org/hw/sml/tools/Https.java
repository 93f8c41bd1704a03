/*
 * Builds one HTTP request through chained setters, then sends it with execute, which repeats
 * doExecute up to retry extra times. Parameters go in the query string, or, for the multipart
 * form, each becomes a form field before the file part. Any status outside 2xx becomes an
 * IOException, which is what triggers a retry. With onlyIs the response stream is kept open in a
 * field instead of being read into a string.
 */
package org.hw.sml.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * fluent http client over HttpURLConnection
 */
public class Https {
	private static final String BOUNDARY = "----SmlHttpsBoundary";
	private String url;
	private String method;
	private String contentType;
	/**
	 * True only for newPostFormHttps; it moves the params from the query string into multipart
	 * fields.
	 */
	private boolean form;
	private Map<String, Object> params = MapUtils.newLinkedHashMap();
	private InputStream body;
	private int readTimeout = 30000;
	private int connectTimeout = 10000;
	/**
	 * Extra attempts after the first, so 2 means up to three requests.
	 */
	private int retry;
	private boolean onlyIs;
	/**
	 * Set only by a successful onlyIs request; the caller reads it and must close it.
	 */
	private InputStream inputStream;

	private Https(String url, String method, String contentType) {
		this.url = url;
		this.method = method;
		this.contentType = contentType;
	}

	public static Https newGetHttps(String url) {
		return new Https(url, "GET", null);
	}

	public static Https newPostHttps(String url) {
		return new Https(url, "POST", "application/json;charset=utf-8");
	}

	public static Https newPostBodyHttps(String url) {
		return new Https(url, "POST", "application/json;charset=utf-8");
	}

	/**
	 * multipart: the body is the file part, the params are the form fields
	 */
	public static Https newPostFormHttps(String url) {
		Https https = new Https(url, "POST", "multipart/form-data; boundary=" + BOUNDARY);
		https.form = true;
		return https;
	}

	public Https param(String name, Object value) {
		params.put(name, value);
		return this;
	}

	public Https body(String body) {
		// Kept as a ByteArrayInputStream so execute can rewind it before each attempt.
		this.body = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	public Https body(InputStream body) {
		this.body = body;
		return this;
	}

	public Https withReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	public Https connectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public Https retry(int retry) {
		this.retry = retry;
		return this;
	}

	/**
	 * execute then leaves the answer's stream open for getInputStream
	 */
	public Https onlyIs() {
		this.onlyIs = true;
		return this;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String execute() throws IOException {
		// a stream body can be read once only, so a retry sends it from memory
		if (body != null && retry > 0 && !(body instanceof ByteArrayInputStream)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			IOUtils.copy(bos, body);
			body = new ByteArrayInputStream(bos.toByteArray());
		}
		IOException last = null;
		for (int i = 0; i <= retry; i++) {
			try {
				// reset rewinds to the stream's start, so a retry sends the whole body again and
				// not what the failed attempt left unread.
				if (body instanceof ByteArrayInputStream)
					body.reset();
				return doExecute();
			} catch (IOException e) {
				last = e;
			}
		}
		throw last;
	}

	private String doExecute() throws IOException {
		StringBuilder query = new StringBuilder();
		// For a POST without form the params also end up in the query string and not in the body.
		if (!form) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		// Joins with & when the url already has a query, e.g. "a?x=1" plus y=2 gives "a?x=1&y=2".
		String u = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		if (method.equals("POST")) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream os = conn.getOutputStream();
			if (form) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					// Field values are written through string concatenation, so a null value is
					// sent as the text "null".
					os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n")
							.getBytes(StandardCharsets.UTF_8));
				}
				if (body != null) {
					os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"
							+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					IOUtils.copy(os, body);
					os.write("\r\n".getBytes(StandardCharsets.UTF_8));
				}
				// The closing boundary ends the multipart body and is written even when there are
				// no params and no body.
				os.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
			} else if (body != null) {
				IOUtils.copy(os, body);
			}
			os.close();
		}
		int code = conn.getResponseCode();
		// The error body is read into the message, which names the url without the added query.
		if (code < 200 || code >= 300) {
			InputStream es = conn.getErrorStream();
			String msg = es == null ? "" : new String(IOUtils.toBytes(es, "utf-8"), StandardCharsets.UTF_8);
			throw new IOException("http [" + url + "] status [" + code + "] " + msg);
		}
		// Returns null; the answer is read from getInputStream instead.
		if (onlyIs) {
			inputStream = conn.getInputStream();
			return null;
		}
		InputStream is = conn.getInputStream();
		try {
			return new String(IOUtils.toBytes(is, "utf-8"), StandardCharsets.UTF_8);
		} finally {
			// The stream is closed even when reading it fails.
			IOUtils.safeClose(is);
		}
	}

	/**
	 * utf-8 text in base64
	 */
	public static class Base64 {
		public static String encode(String str) {
			return java.util.Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
		}

		public static String decodeString(String str) {
			return new String(java.util.Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
		}
	}
}
