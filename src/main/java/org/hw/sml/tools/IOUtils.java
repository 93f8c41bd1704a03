/*
 * Small stream and file helpers. copy does the byte moving and toBytes collects a stream into
 * memory through it.
 */
package org.hw.sml.tools;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	/**
	 * Reads in 8 KB chunks until end of stream and flushes the output, but closes neither stream;
	 * the result is the number of bytes moved.
	 */
	public static long copy(OutputStream os, InputStream is) throws IOException {
		byte[] buffer = new byte[8192];
		long count = 0;
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
			count += len;
		}
		os.flush();
		return count;
	}

	/**
	 * Ignores null and swallows any failure from close.
	 */
	public static void safeClose(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (Exception e) {
		}
	}

	public static void safeDeleteFile(File file) {
		if (file != null && file.exists())
			file.delete();
	}

	/**
	 * reads the stream to its end; charset names the text the bytes hold and leaves them as they are
	 */
	public static byte[] toBytes(InputStream is, String charset) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(bos, is);
		return bos.toByteArray();
	}

	public static String parseByte2HexStr(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) {
			// Masking with 0xFF stops negative bytes from sign-extending, e.g. -1 gives "ff" and
			// not "ffffffff"; a single digit is padded, so 10 becomes "0A".
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1)
				sb.append('0');
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}
}
