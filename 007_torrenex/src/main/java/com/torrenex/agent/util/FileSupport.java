package com.torrenex.agent.util;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * File paths as the native agent library hands them over and takes them: UTF-8 bytes.
 */
public class FileSupport {

	public static String toPath(byte[] bytes) {
		return bytesToPath(bytes, 0, bytes.length);
	}

	public static String bytesToPath(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}

	/**
	 * The path, absolute if asked for, as UTF-8 bytes.
	 */
	public static byte[] encodePath(File file, boolean absolute) {
		return (absolute ? file.getAbsolutePath() : file.getPath()).getBytes(StandardCharsets.UTF_8);
	}
}
