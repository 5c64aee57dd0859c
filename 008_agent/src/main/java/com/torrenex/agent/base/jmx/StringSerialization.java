package com.torrenex.agent.base.jmx;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Strings of the MBean browser's messages: the length of the UTF-8 bytes, -1 for null, then the bytes, so
 * that texts such as stack traces may be longer than writeUTF allows.
 */
public class StringSerialization {

	public static void writeString(DataOutput out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
		} else {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	public static String readString(DataInput in) throws IOException {
		int length = in.readInt();
		if (length < -1) {
			throw new IOException("Invalid string length: " + length);
		}
		if (length == -1) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
