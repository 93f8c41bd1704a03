/*
 * Process-wide status kept in static fields: start time, request count, and the port and context
 * path that setters record. status gathers these with the host, pid and memory into one ordered
 * map.
 */
package org.hw.sml.tools;

import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SystemHelper {
	/**
	 * Formatted once, when the class loads, and never changed afterwards.
	 */
	private static final String upTime = DateTools.getFormatTime(new Date(), "yyyy-MM-dd HH:mm:ss");
	private static AtomicInteger webAccessCount = new AtomicInteger();
	/**
	 * -1 until setServerPort is called.
	 */
	private static int serverPort = -1;
	private static String serverContextPath = "";

	/**
	 * the first IPv4 address that is not a loopback, else 127.0.0.1
	 */
	public static String getIpAddr() {
		try {
			// Interfaces are taken in the order the system lists them. Any failure falls back to
			// 127.0.0.1.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
		}
		return "127.0.0.1";
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static void setServerPort(int port) {
		serverPort = port;
	}

	public static String getServerContextPath() {
		return serverContextPath;
	}

	public static void setServerContextPath(String contextPath) {
		serverContextPath = contextPath;
	}

	/**
	 * raised by the http server for every request
	 */
	public static int webAccess() {
		return webAccessCount.incrementAndGet();
	}

	public static Map<String, Object> status() {
		Runtime rt = Runtime.getRuntime();
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name is usually "pid@host". The host part is only the fallback;
		// getLocalHost's name replaces it when the lookup works.
		String host = name.contains("@") ? name.substring(name.indexOf("@") + 1) : name;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}
		// useMemory is the allocated heap minus its free part; maxMemory is the limit the heap may
		// grow to.
		return Maps.newMapObject("pid", name.split("@")[0], "host", host, "upTime", upTime, "serverContextPath", serverContextPath,
				"remoteIp", getIpAddr(), "serverPort", serverPort, "maxMemory", rt.maxMemory(), "useMemory", rt.totalMemory() - rt.freeMemory(),
				"webAccessCount", webAccessCount.get());
	}
}
