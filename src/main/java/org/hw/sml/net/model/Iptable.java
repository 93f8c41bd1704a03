/*
 * Parses one whitespace-separated rule line into a target, a policy, an IP list and a port list,
 * and turns the last two on request into range sets that test an address or a port. The target is
 * lower-cased so the isXxx checks can compare it with fixed lower-case words, while policy, ip and
 * port keep their case. Each range set is built on first use and cached in the rule.
 */
package org.hw.sml.net.model;

import java.util.List;

import org.hw.sml.tools.MapUtils;

/**
 * 一条规则: target policy ip port, 按空白最多分为四段, port段保留行的其余部分
 */
public class Iptable {
	private String target;
	private String policy;
	private String ip;
	private String port;
	private Ipv4Ranges ipv4Ranges;
	private PortRanges portRanges;

	public Iptable(String line) {
		// Null, blank and # lines leave every field null, so all isXxx checks are false for them.
		String text = line == null ? "" : line.trim();
		if (text.length() == 0 || text.startsWith("#"))
			return;
		String[] parts = text.split("\\s+", 4);
		if (parts.length < 4)
			return;
		target = parts[0].toLowerCase();
		policy = parts[1];
		ip = parts[2];
		port = parts[3].trim();
	}

	public boolean isInput() {
		return "input".equals(target);
	}

	public boolean isOutput() {
		return "output".equals(target);
	}

	public boolean isUser() {
		return "user".equals(target);
	}

	public boolean isForward() {
		return "forward".equals(target);
	}

	public boolean isFlowUp() {
		return "flowup".equals(target);
	}

	public boolean isFlowDown() {
		return "flowdown".equals(target);
	}

	public boolean isMeta() {
		return "meta".equals(target);
	}

	public String getTarget() {
		return target;
	}

	public String getPolicy() {
		return policy;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}

	public Ipv4Ranges getIpv4Ranges() {
		if (ipv4Ranges == null)
			ipv4Ranges = new Ipv4Ranges(ip);
		return ipv4Ranges;
	}

	public PortRanges getPortRanges() {
		if (portRanges == null)
			portRanges = new PortRanges(port);
		return portRanges;
	}

	/**
	 * a.b.c.d, a.b.c.d/n, a.b.c.d-e.f.g.h or *, comma separated
	 */
	public static class Ipv4Ranges {
		private List<long[]> ranges = MapUtils.newArrayList();

		public Ipv4Ranges(String ips) {
			for (String part : ips.split(",")) {
				part = part.trim();
				if (part.equals("*")) {
					ranges.add(new long[] { 0, 0xFFFFFFFFL });
				} else if (part.contains("/")) {
					int bits = Integer.parseInt(part.substring(part.indexOf("/") + 1));
					if (bits < 0 || bits > 32)
						throw new IllegalArgumentException("ip [" + part + "] is not ipv4");
					long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
					long start = toLong(part.substring(0, part.indexOf("/"))) & mask;
					ranges.add(new long[] { start, start | (~mask & 0xFFFFFFFFL) });
				} else if (part.contains("-")) {
					// The two ends are taken as written, so a start above its end gives a range
					// that contains nothing.
					ranges.add(new long[] { toLong(part.substring(0, part.indexOf("-"))), toLong(part.substring(part.indexOf("-") + 1)) });
				} else if (part.length() > 0) {
					long ip = toLong(part);
					ranges.add(new long[] { ip, ip });
				}
			}
		}

		private static long toLong(String ip) {
			String[] parts = ip.trim().split("\\.");
			if (parts.length != 4)
				throw new IllegalArgumentException("ip [" + ip + "] is not ipv4");
			long result = 0;
			for (String part : parts) {
				int n = Integer.parseInt(part);
				if (n < 0 || n > 255)
					throw new IllegalArgumentException("ip [" + ip + "] is not ipv4");
				result = (result << 8) | n;
			}
			return result;
		}

		/**
		 * An address that does not parse, null included, counts as not contained instead of
		 * throwing.
		 */
		public boolean contains(String ip) {
			long value;
			try {
				value = toLong(ip);
			} catch (RuntimeException e) {
				return false;
			}
			for (long[] range : ranges) {
				if (value >= range[0] && value <= range[1])
					return true;
			}
			return false;
		}
	}

	/**
	 * n, n-m or *, comma separated
	 */
	public static class PortRanges {
		private List<int[]> ranges = MapUtils.newArrayList();

		/**
		 * A malformed number throws NumberFormatException here, when the set is first built.
		 */
		public PortRanges(String ports) {
			for (String part : ports.split(",")) {
				part = part.trim();
				if (part.equals("*"))
					ranges.add(new int[] { 0, 65535 });
				else if (part.contains("-"))
					ranges.add(new int[] { Integer.parseInt(part.substring(0, part.indexOf("-")).trim()),
							Integer.parseInt(part.substring(part.indexOf("-") + 1).trim()) });
				else if (part.length() > 0)
					ranges.add(new int[] { Integer.parseInt(part), Integer.parseInt(part) });
			}
		}

		/**
		 * Bounds are inclusive; an empty list contains no port.
		 */
		public boolean contains(int port) {
			for (int[] range : ranges) {
				if (port >= range[0] && port <= range[1])
					return true;
			}
			return false;
		}
	}
}
