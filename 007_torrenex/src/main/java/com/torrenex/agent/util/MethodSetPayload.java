package com.torrenex.agent.util;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

/**
 * Sets of method names keyed by class name, handed to the native agent library in a direct buffer: per class
 * its name and its method names, each as an int length and UTF-8 bytes, the count of names before them.
 */
public class MethodSetPayload<T extends Set<String>> {

	private final Map<String, T> sets;

	public MethodSetPayload(Map<String, T> sets) {
		this.sets = sets;
	}

	public int byteSize() {
		int size = 4;
		for (Map.Entry<String, T> entry : sets.entrySet()) {
			size += 8 + utf8(entry.getKey()).length;
			for (String name : entry.getValue()) {
				size += 4 + utf8(name).length;
			}
		}
		return size;
	}

	/**
	 * Fills the buffer; the native library calls it through getBuildMethod.
	 */
	public void build(ByteBuffer buffer) {
		buffer.putInt(sets.size());
		for (Map.Entry<String, T> entry : sets.entrySet()) {
			put(buffer, entry.getKey());
			buffer.putInt(entry.getValue().size());
			for (String name : entry.getValue()) {
				put(buffer, name);
			}
		}
	}

	private static void put(ByteBuffer buffer, String s) {
		byte[] bytes = utf8(s);
		buffer.putInt(bytes.length);
		buffer.put(bytes);
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static Method getBuildMethod() throws NoSuchMethodException {
		return MethodSetPayload.class.getMethod("build", ByteBuffer.class);
	}
}
