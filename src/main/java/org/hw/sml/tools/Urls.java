package org.hw.sml.tools;

import java.util.Map;

/**
 * scheme://[user[:password]@]host[:port][/path][?k=v&...]
 */
public class Urls {
	private String url;
	private String schema;
	private String username;
	private String password;
	private String host;
	private int port = -1;
	private String path = "";
	private Map<String, String> params = MapUtils.newLinkedHashMap();

	public static Urls newUrls(String url) {
		return new Urls(url);
	}

	public Urls(String url) {
		this.url = url;
		int index = url.indexOf("://");
		if (index == -1)
			throw new IllegalArgumentException("url [" + url + "] has no scheme");
		schema = url.substring(0, index);
		String rest = url.substring(index + 3);
		// a cron with / ? and blanks may stand in the password, so the user part ends at the first @
		int at = rest.indexOf("@");
		if (at != -1) {
			String user = rest.substring(0, at);
			rest = rest.substring(at + 1);
			int colon = user.indexOf(":");
			username = colon == -1 ? user : user.substring(0, colon);
			password = colon == -1 ? null : user.substring(colon + 1);
		}
		int q = rest.indexOf("?");
		if (q != -1) {
			for (String kv : rest.substring(q + 1).split("&")) {
				int eq = kv.indexOf("=");
				// Empty pieces, e.g. from "&&", are skipped; for a repeated key the later value
				// wins.
				if (kv.length() > 0)
					params.put(eq == -1 ? kv : kv.substring(0, eq), eq == -1 ? "" : kv.substring(eq + 1));
			}
			rest = rest.substring(0, q);
		}
		int slash = rest.indexOf("/");
		String hostPort = slash == -1 ? rest : rest.substring(0, slash);
		path = slash == -1 ? "" : rest.substring(slash + 1);
		// The last colon separates the port, which must be numeric or parseInt throws
		// NumberFormatException.
		int colon = hostPort.lastIndexOf(":");
		if (colon != -1) {
			host = hostPort.substring(0, colon);
			port = Integer.parseInt(hostPort.substring(colon + 1));
		} else {
			host = hostPort;
			port = defaultPort(schema);
		}
	}

	private static int defaultPort(String schema) {
		if (schema.equals("ftp"))
			return 21;
		if (schema.equals("sftp"))
			return 22;
		if (schema.equals("http"))
			return 80;
		if (schema.equals("https"))
			return 443;
		// Schemes not listed here get -1 when no port is given.
		return -1;
	}

	public String getSchema() {
		return schema;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * after the slash that follows host[:port], that slash excluded
	 */
	public String getPath() {
		return path;
	}

	/**
	 * the path up to its last slash
	 */
	public String getPrePath() {
		int index = path.lastIndexOf("/");
		if (index == -1)
			return "";
		// A path "/b" gives "/", and a path with no slash gives "".
		return index == 0 ? "/" : path.substring(0, index);
	}

	public String getLastPath() {
		// With no slash, lastIndexOf gives -1, so the whole path is returned.
		return path.substring(path.lastIndexOf("/") + 1);
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String get(String key, String defaultValue) {
		return MapUtils.getString(params, key, defaultValue);
	}

	/**
	 * the url without its query
	 */
	public String getUrl() {
		// The ? is searched after the first @, or from 0 when there is none, matching how the
		// constructor cut off the credentials.
		int q = url.indexOf("?", url.indexOf("@") + 1);
		return q == -1 ? url : url.substring(0, q);
	}
}
