package com.torrenex.agent.util;

import com.torrenex.agent.actions.StreamUtils;
import com.torrenex.agent.base.probe2.NameAliases;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stream and file helpers of the agent.
 */
public class IoUtil {

	/**
	 * Copies at most max bytes; returns the number copied.
	 */
	public static long copy(InputStream in, OutputStream out, long max) throws IOException {
		return StreamUtils.copy(in, out, false, max);
	}

	/**
	 * Copies a file, gzip-compressing the copy if asked for.
	 */
	public static void copyFile(File from, File to, boolean compress) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			if (compress) {
				out = new GZIPOutputStream(out);
			}
			try {
				copy(in, out, Long.MAX_VALUE);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * A name that is safe in a file name: characters other than letters, digits, '.', '-' and '_' become '_'.
	 */
	public static String sanitize(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * A string as writeUTF writes it, cut to 10,000 characters, which keeps it under writeUTF's limit of
	 * 65,535 bytes.
	 */
	public static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeUTF(s.length() > 10000 ? s.substring(0, 10000) : s);
	}

	/**
	 * The length (-1 for null), then each string as writeUTF writes it.
	 */
	public static void writeArray(DataOutput out, String[] array) throws IOException {
		if (array == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(array.length);
		for (String s : array) {
			out.writeUTF(s);
		}
	}

	/**
	 * The length (-1 for null), then the values.
	 */
	public static void writeArray(DataOutput out, int[] array) throws IOException {
		if (array == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(array.length);
		for (int i : array) {
			out.writeInt(i);
		}
	}

	/**
	 * Reads what writeArray wrote for strings, each string resolved through the name aliases.
	 */
	public static String[] readArray(DataInput in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		String[] array = new String[length];
		for (int i = 0; i < length; i++) {
			array[i] = NameAliases.resolveAlias(in.readUTF());
		}
		return array;
	}

	/**
	 * Reads what writeArray wrote for ints; without nullAllowed a null array comes back empty.
	 */
	public static int[] readArray(DataInput in, boolean nullAllowed) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return nullAllowed ? null : new int[0];
		}
		int[] array = new int[length];
		for (int i = 0; i < length; i++) {
			array[i] = in.readInt();
		}
		return array;
	}
}
