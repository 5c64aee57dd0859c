/*
 * Defines the tag bytes that frame the thread-dump stream written by ThreadDumpWriter, and writes
 * nullable strings as a presence boolean followed by the string in ProbeEntry's format.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.probe2.ProbeEntry;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class StringIo {
	public static final byte TAG_THREAD = 1;
	public static final byte TAG_NODE = 2;
	public static final byte TAG_STRING = 3;
	public static final byte TAG_END = 0;

	static void writeNullableString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			ProbeEntry.writeString(out, s, true);
		}
	}

	/**
	 * Reads the boolean flag first; only when it is true does a string follow, read with readUTF.
	 */
	public static String readNullableString(DataInput dis) throws IOException {
		if (dis.readBoolean()) {
			return dis.readUTF();
		} else {
			return null;
		}
	}
}
