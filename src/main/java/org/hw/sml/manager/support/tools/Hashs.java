/*
 * Computes an MD5 digest of a stream, or of a string's bytes, and returns it as a hexadecimal
 * string.
 */
package org.hw.sml.manager.support.tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.hw.sml.tools.IOUtils;

public class Hashs {
	
	/**
	 * 计算哈希值
	 * @param fis 
	 * @return hash值
	 */
	public static String hashfile(InputStream fis) {
		BigInteger bi = null;
		try {
			byte[] buffer = new byte[8192];
			int len = 0;
			MessageDigest md = MessageDigest.getInstance("MD5");

			while ((len = fis.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}

			byte[] b = md.digest();
			// Signum 1 reads the digest as non-negative; toString(16) then gives lowercase hex
			// without leading zeros.
			bi = new BigInteger(1, b);

		} catch (Exception e) {
			return null;
		} finally {
			// The finally block hands the stream to safeClose on both paths, so callers cannot
			// reuse it.
			IOUtils.safeClose(fis);
		}
		return bi.toString(16);
	}

	/**
	 * 计算哈希值
	 * @param target
	 * @return hash值
	 */
	public static String hashfile(String target) {
		return hashfile(new ByteArrayInputStream(target.getBytes()));
	}
}
