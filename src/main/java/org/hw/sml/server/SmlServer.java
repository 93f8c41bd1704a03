/*
 * Runs an embedded NanoHTTPD server that routes requests to methods of container beans carrying
 * @SmlResource. Startup loads the properties, starts the bean container and registers each
 * annotated bean, turning every annotated method into a Route whose regex comes from the joined
 * class and method paths, with {name} placeholders as capture groups. Each request is normalized,
 * stripped of the context path and matched against the routes in registration order. The first
 * match binds path variables, request parameters, an upload or the JSON body to the method's
 * parameters, and the result goes back as JSON or is streamed for a Downloader.
 */
package org.hw.sml.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hw.sml.config.ch.ChConf;
import org.hw.sml.config.ch.ChInstanceRegister;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.excption.Exception404;
import org.hw.sml.manager.model.Downloader;
import org.hw.sml.manager.model.Uploader;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.SystemHelper;
import org.hw.sml.tools.WebTools;

import fi.iki.elonen.NanoHTTPD;

/**
 * 启动: 读取 sml.properties (classpath 或参数给出的路径), 启动容器, 以 NanoHTTPD 提供 @SmlResource bean
 */
public class SmlServer extends NanoHTTPD {
	/**
	 * Held without leading or trailing slashes, so an empty string means the server answers at the
	 * root.
	 */
	private final String contextPath;
	/**
	 * Filled before the socket opens; serve scans it in order, so an earlier route shadows a later
	 * one whose pattern also matches.
	 */
	private final List<Route> routes = MapUtils.newArrayList();

	public SmlServer(int port, String contextPath) {
		super(port);
		// Strips every leading and trailing slash, e.g. "/api/" becomes "api".
		this.contextPath = contextPath.replaceAll("^/+|/+$", "");
	}

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		// A path argument is read as a file; without one, sml.properties comes from the classpath
		// root, and a missing resource yields null.
		InputStream is = args.length > 0 ? new FileInputStream(args[0]) : SmlServer.class.getClassLoader().getResourceAsStream("sml.properties");
		if (is == null)
			throw new IllegalArgumentException("sml.properties not found");
		// Read as UTF-8, so non-ASCII values need no escapes in the file.
		properties.load(new java.io.InputStreamReader(is, "UTF-8"));
		is.close();
		start(properties, false);
	}

	/**
	 * Order matters: the container is started before beans are looked up, and routes are
	 * registered before the server starts listening, so no request sees a partial table. Defaults
	 * are port 1088 and an empty context path.
	 */
	public static SmlServer start(Properties properties, boolean daemon) throws Exception {
		int port = Integer.parseInt(properties.getProperty("server.port", "1088"));
		String contextPath = properties.getProperty("server.contextPath", "");
		SystemHelper.setServerPort(port);
		SystemHelper.setServerContextPath(contextPath);
		BeanHelper.start(properties);
		SmlServer server = new SmlServer(port, contextPath);
		// Only beans whose class carries @SmlResource become routes; names without a bean are
		// skipped.
		for (String name : beanNames(properties)) {
			Object bean = BeanHelper.getBean(name);
			if (bean != null && bean.getClass().getAnnotation(SmlResource.class) != null)
				server.register(bean);
		}
		// daemon goes to NanoHTTPD unchanged; main passes false, so the server threads keep the
		// JVM running.
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, daemon);
		LoggerHelper.info(SmlServer.class, "server started on port " + port + " under /" + server.contextPath);
		ChConf chConf = new ChConf(properties);
		// Instance registration runs only when an instance URL is configured, and only after the
		// server is listening.
		if (SmlTools.isNotEmpty(chConf.getInstanceUrl()))
			new ChInstanceRegister(chConf).init();
		return server;
	}

	/**
	 * Collects bean names from bean-prefixed keys and from the class names listed in sml.beans.
	 */
	private static List<String> beanNames(Properties properties) {
		List<String> names = MapUtils.newArrayList();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("bean-"))
				names.add(key.substring(5).replaceAll("\\(.*\\)$", ""));
		}
		for (String classpath : properties.getProperty("sml.beans", "").split(",")) {
			if (classpath.trim().length() > 0) {
				Class<?> clazz = ClassUtil.toClass(classpath.trim());
				org.hw.sml.support.ioc.annotation.Bean b = clazz.getAnnotation(org.hw.sml.support.ioc.annotation.Bean.class);
				// A listed class is named by its @Bean value when non-empty, otherwise by its
				// simple name passed through toLowerCaseFirst.
				names.add(b != null && b.value().length() > 0 ? b.value() : new org.hw.sml.tools.Strings(clazz.getSimpleName()).toLowerCaseFirst());
			}
		}
		return names;
	}

	private void register(Object bean) {
		String prefix = bean.getClass().getAnnotation(SmlResource.class).value();
		for (java.lang.reflect.Method method : bean.getClass().getMethods()) {
			SmlResource sr = method.getAnnotation(SmlResource.class);
			if (sr == null)
				continue;
			// Joins prefix and method path, collapses repeated slashes and drops one at each end,
			// e.g. "/user/" and "/{id}" give "user/{id}".
			String path = (prefix + "/" + sr.value()).replaceAll("/+", "/").replaceAll("^/|/$", "");
			List<String> names = MapUtils.newArrayList();
			// Placeholder names in order of appearance, so the i-th name belongs to capture group
			// i+1.
			Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
			while (m.find())
				names.add(m.group(1));
			// Each {name} becomes ([^/]+), so "user/{id}" matches "user/42" but not "user/4/2";
			// other regex characters in the path keep their regex meaning.
			Pattern pattern = Pattern.compile(path.replaceAll("\\{\\w+\\}", "([^/]+)"));
			routes.add(new Route(sr.method(), pattern, names, bean, method));
			LoggerHelper.getLogger().debug(getClass(), "route /" + path + " -> " + method);
		}
	}

	/**
	 * Answers one request: reads the body, normalizes the URI, applies the context path and
	 * dispatches to the first matching route; every failure becomes a text response rather than a
	 * thrown exception.
	 */
	@Override
	public Response serve(IHTTPSession session) {
		SystemHelper.webAccess();
		// the body is read before any answer, so that the next request on the connection starts clean
		Map<String, String> files = MapUtils.newHashMap();
		try {
			String contentType = session.getHeaders().get("content-type");
			// browsers send multipart headers (file names) in utf-8 without saying so
			if (contentType != null && contentType.startsWith("multipart/") && !contentType.contains("charset"))
				session.getHeaders().put("content-type", contentType + "; charset=UTF-8");
			// POST and PUT bodies are always parsed, other methods only when a content-length
			// header is present; NanoHTTPD puts form fields into the session parameters, uploaded
			// parts as temporary file paths into files, and a raw POST body into files under
			// postData.
			if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT || session.getHeaders().containsKey("content-length"))
				session.parseBody(files);
		} catch (Exception e) {
			// A body that cannot be read is answered before any routing.
			return error(e);
		}
		// Collapses slashes and drops one at each end, so "//api//user/42/" becomes "api/user/42".
		String uri = session.getUri().replaceAll("/+", "/").replaceAll("^/|/$", "");
		if (contextPath.length() > 0) {
			// The context path must match whole segments: with context "api", "api/user" passes
			// but "apix/user" gets 404.
			if (!uri.equals(contextPath) && !uri.startsWith(contextPath + "/"))
				return text(Response.Status.NOT_FOUND, "not found: " + session.getUri());
			// A request for exactly the context path leaves an empty uri, which only a route with
			// an empty path matches.
			uri = uri.substring(contextPath.length()).replaceAll("^/", "");
		}
		for (Route route : routes) {
			Matcher m = route.pattern.matcher(uri);
			if (!m.matches())
				continue;
			// A path match with the wrong verb answers 405 at once, even when a later route with
			// the same pattern allows that verb.
			if (route.httpMethod.length() > 0 && !route.httpMethod.equalsIgnoreCase(session.getMethod().name()))
				return text(Response.Status.METHOD_NOT_ALLOWED, "method " + session.getMethod() + " not allowed");
			try {
				Map<String, String> pathVars = MapUtils.newHashMap();
				// Group i+1 holds the text of the i-th placeholder, e.g. id maps to "42" for
				// "user/42".
				for (int i = 0; i < route.names.size(); i++)
					pathVars.put(route.names.get(i), m.group(i + 1));
				Object result = route.method.invoke(route.bean, args(route.method, session, files, pathVars));
				return respond(result);
			} catch (InvocationTargetException e) {
				return error(e.getCause());
			} catch (Exception e) {
				return error(e);
			}
		}
		return text(Response.Status.NOT_FOUND, "not found: " + session.getUri());
	}

	private Object[] args(java.lang.reflect.Method method, IHTTPSession session, Map<String, String> files, Map<String, String> pathVars) throws Exception {
		Class<?>[] types = method.getParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();
		Object[] args = new Object[types.length];
		Map<String, List<String>> params = session.getParameters();
		for (int i = 0; i < types.length; i++) {
			Object value = null;
			boolean annotated = false;
			for (Annotation a : annotations[i]) {
				if (a instanceof PathParam) {
					// A name that is not a placeholder of the route yields null.
					value = pathVars.get(((PathParam) a).value());
					annotated = true;
				} else if (a instanceof Param) {
					// Only the first value of a repeated parameter is used, and an empty one falls
					// back to defaultValue when that is set.
					List<String> values = params.get(((Param) a).value());
					value = values == null || values.isEmpty() ? null : values.get(0);
					if (SmlTools.isEmpty(value) && ((Param) a).defaultValue().length() > 0)
						value = ((Param) a).defaultValue();
					annotated = true;
				}
			}
			if (!annotated && types[i].equals(Uploader.class)) {
				value = uploader(params, files);
			} else if (!annotated) {
				// Every unannotated parameter reads the same body, so two of them both receive it,
				// each parsed into its own type.
				String body = files.get("postData");
				if (SmlTools.isNotEmpty(body))
					value = Map.class.isAssignableFrom(types[i]) ? new java.util.LinkedHashMap<String, Object>(JsonMapperFactory.createJsonMapper().toObj(body, Map.class))
							: JsonMapperFactory.createJsonMapper().toObj(body, types[i]);
				else if (Map.class.isAssignableFrom(types[i]))
					value = MapUtils.newLinkedHashMap();
			}
			args[i] = ClassUtil.convertValueToRequiredType(value, types[i]);
		}
		return args;
	}

	/**
	 * the first file part of a multipart request, the other fields beside it
	 */
	private static Uploader uploader(Map<String, List<String>> params, Map<String, String> files) throws Exception {
		for (Map.Entry<String, String> file : files.entrySet()) {
			if (file.getKey().equals("postData"))
				continue;
			Map<String, String> fields = MapUtils.newLinkedHashMap();
			for (Map.Entry<String, List<String>> param : params.entrySet()) {
				if (!param.getKey().equals(file.getKey()) && !param.getValue().isEmpty())
					fields.put(param.getKey(), param.getValue().get(0));
			}
			return new Uploader(params.get(file.getKey()).get(0), fields, new FileInputStream(file.getValue()));
		}
		// A request without a file part ends here and is answered as a 500.
		throw new IllegalArgumentException("no file uploaded");
	}

	/**
	 * a Downloader is streamed: an attachment with its name, or inline for a ShowDownloader
	 */
	private Response download(final Downloader downloader) throws IOException {
		final PipedOutputStream pos = new PipedOutputStream();
		// A 64 KiB buffer; the writer blocks while it is full until the client reads.
		PipedInputStream pis = new PipedInputStream(pos, 64 * 1024);
		downloader.setOs(pos);
		Thread writer = new Thread("download-" + downloader.getName()) {
			public void run() {
				try {
					downloader.execute();
				} catch (Exception e) {
					LoggerHelper.getLogger().error(SmlServer.class, "download [" + downloader.getName() + "] error [" + e + "]");
				} finally {
					// Always closing the write end is what gives the reader its end of stream,
					// also when execute fails partway.
					IOUtils.safeClose(pos);
				}
			}
		};
		writer.setDaemon(true);
		writer.start();
		// A positive length gives a fixed-length response; 0 or less falls back to chunked
		// transfer.
		Response response = downloader.getLength() > 0 ? newFixedLengthResponse(Response.Status.OK, downloader.getProduces(), pis, downloader.getLength())
				: newChunkedResponse(Response.Status.OK, downloader.getProduces(), pis);
		String disposition = downloader instanceof Downloader.ShowDownloader ? "inline" : "attachment";
		// URLEncoder writes spaces as +, which is turned into %20 so the name decodes correctly,
		// e.g. "my report.xlsx" becomes my%20report.xlsx.
		response.addHeader("Content-Disposition", disposition + "; filename*=UTF-8''" + URLEncoder.encode(downloader.getName(), "UTF-8").replace("+", "%20"));
		return response;
	}

	/**
	 * Any result other than a Downloader, null included, is written as JSON by WebTools.toJson.
	 */
	private Response respond(Object result) throws IOException {
		if (result instanceof Downloader)
			return download((Downloader) result);
		return newFixedLengthResponse(Response.Status.OK, "application/json;charset=utf-8", WebTools.toJson(result));
	}

	/**
	 * Exception404 maps to 404 without logging; anything else is logged and answered 500 with its
	 * message, which reads "null" for an exception without one.
	 */
	private Response error(Throwable e) {
		if (e instanceof Exception404)
			return text(Response.Status.NOT_FOUND, e.getMessage());
		LoggerHelper.getLogger().error(getClass(), "request error [" + e + "]");
		return text(Response.Status.INTERNAL_ERROR, String.valueOf(e.getMessage()));
	}

	private static Response text(Response.Status status, String msg) {
		return newFixedLengthResponse(status, "text/plain;charset=utf-8", msg);
	}

	/**
	 * One registered handler: the verb filter, where empty means any verb, the full-path regex,
	 * the placeholder names in group order, and the bean and method to call.
	 */
	private static class Route {
		final String httpMethod;
		final Pattern pattern;
		final List<String> names;
		final Object bean;
		final java.lang.reflect.Method method;

		Route(String httpMethod, Pattern pattern, List<String> names, Object bean, java.lang.reflect.Method method) {
			this.httpMethod = httpMethod;
			this.pattern = pattern;
			this.names = names;
			this.bean = bean;
			this.method = method;
		}
	}
}
