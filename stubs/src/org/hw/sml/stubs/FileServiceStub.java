package org.hw.sml.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import bsh.Interpreter;

/**
 * STAND-IN for the remote file service that HttpFs talks to, which is another program. It serves
 * the files under one root folder, under any .../web/ prefix: support/{fileType}/ls, export,
 * uploadForIs, del, mkdir, exists, and support/bsh/testBashEval (BeanShell). It checks no authkey.
 * Run it by itself: FileServiceStub ROOT PORT.
 */
public class FileServiceStub {
	private final File root;
	private final HttpServer server;

	public FileServiceStub(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new FileServiceStub(new File(args[0]), Integer.parseInt(args[1]));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = query(ex.getRequestURI().getRawQuery());
		byte[] body = read(ex.getRequestBody());
		try {
			if (!path.contains("/web/support/")) {
				answer(ex, 404, "not found");
			} else if (path.endsWith("/bsh/testBashEval")) {
				answer(ex, 200, JSON.toJSONString(data(new Interpreter().eval(new String(body, StandardCharsets.UTF_8)))));
			} else if (op.equals("ls")) {
				answer(ex, 200, JSON.toJSONString(ls(file(params.get("filepath")))));
			} else if (op.equals("export")) {
				ex.sendResponseHeaders(200, 0);
				OutputStream os = ex.getResponseBody();
				os.write(Files.readAllBytes(file(params.get("filepath")).toPath()));
				os.close();
			} else if (op.equals("uploadForIs")) {
				upload(ex, body);
			} else if (op.equals("del")) {
				answer(ex, 200, JSON.toJSONString(data(delete(file(params.get("filepath"))))));
			} else if (op.equals("mkdir")) {
				Map<?, ?> req = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
				answer(ex, 200, JSON.toJSONString(data(new File(file((String) req.get("filepath")), (String) req.get("dir")).mkdirs())));
			} else if (op.equals("exists")) {
				answer(ex, 200, String.valueOf(file(params.get("filepath")).exists()));
			} else {
				answer(ex, 404, "unknown " + op);
			}
		} catch (Exception e) {
			answer(ex, 500, String.valueOf(e));
		}
	}

	private File file(String filepath) {
		return new File(root, filepath == null ? "" : filepath);
	}

	private static Map<String, Object> data(Object data) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("data", data);
		return result;
	}

	private static List<Map<String, Object>> ls(File dir) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		File[] files = dir.listFiles();
		if (files == null)
			return result;
		Arrays.sort(files);
		for (File f : files) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("filename", f.getName());
			item.put("fileType", f.isDirectory() ? "dir" : "file");
			item.put("lasttime", new Date(f.lastModified()));
			item.put("length", f.length());
			item.put("filepath", f.getPath());
			result.add(item);
		}
		return result;
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return file.delete();
	}

	/**
	 * multipart: the fields filepath and backup, and the file part
	 */
	private void upload(HttpExchange ex, byte[] body) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		byte[] content = null;
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headerStart = start + boundary.length + 2;
			int next = indexOf(body, boundary, headerStart);
			if (next < 0)
				break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			String header = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			String name = header.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (header.contains("filename="))
				content = value;
			else
				fields.put(name, new String(value, StandardCharsets.UTF_8));
			start = next;
		}
		File target = file(fields.get("filepath"));
		if (target.exists() && Boolean.parseBoolean(fields.get("backup")))
			Files.copy(target.toPath(), new File(target.getPath() + ".bak").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), content == null ? new byte[0] : content);
		answer(ex, 200, JSON.toJSONString(data(true)));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static Map<String, String> query(String query) throws IOException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (query != null)
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					result.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		return result;
	}

	private static byte[] read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) != -1)
			bos.write(buf, 0, len);
		return bos.toByteArray();
	}

	private static void answer(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
