package com.torrenex.agent.base.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Copying streams, the Base64 text of a session's compiled scripts, and strings as the attach library takes
 * them: UTF-8 bytes, with a terminating zero byte if asked.
 */
public class Streams {

	public static void copy(InputStream in, DataOutput out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Null when the text is not Base64.
	 */
	public static byte[] decodeBase64(String text) {
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static byte[] stringToBytes(String s, boolean zeroTerminated) {
		byte[] bytes = encode(s);
		if (!zeroTerminated) {
			return bytes;
		}
		byte[] result = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		return result;
	}

	public static byte[][] stringsToBytes(String[] strings, boolean zeroTerminated) {
		byte[][] result = new byte[strings.length][];
		for (int i = 0; i < strings.length; i++) {
			result[i] = stringToBytes(strings[i], zeroTerminated);
		}
		return result;
	}

	public static byte[] encode(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
