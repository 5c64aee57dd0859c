package com.torrenex.agent.base.jmx;

import com.torrenex.agent.base.io.ExtendedDataInputStream;
import com.torrenex.agent.base.io.ExtendedDataOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Strings of the MBean browser's messages: the length of the UTF-8 bytes, -1 for null, then the bytes, so
 * that texts such as stack traces may be longer than writeUTF allows; the agent's nullable strings.
 */
public class StringSerialization {

	public static void writeString(DataOutput out, String s) throws IOException {
		ExtendedDataOutputStream.writeNullableString(out, s);
	}

	public static String readString(DataInput in) throws IOException {
		return ExtendedDataInputStream.readStringFrom(in);
	}
}
