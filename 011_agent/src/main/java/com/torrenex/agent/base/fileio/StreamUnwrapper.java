package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.util.reflect.Reflect;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * Finds the stream under the filter streams that wrap it, such as the file stream under a buffered one.
 */
class StreamUnwrapper {
	private static final Field IN = Reflect.findField(FilterInputStream.class, "in").value;
	private static final Field OUT = Reflect.findField(FilterOutputStream.class, "out").value;

	/**
	 * The innermost stream, or the given one where the filter's field can't be read.
	 */
	static InputStream unwrapInput(InputStream stream) {
		return (InputStream) unwrap(stream, FilterInputStream.class, IN);
	}

	static OutputStream unwrapOutput(OutputStream stream) {
		return (OutputStream) unwrap(stream, FilterOutputStream.class, OUT);
	}

	private static Object unwrap(Object stream, Class<?> filterClass, Field field) {
		try {
			while (field != null && filterClass.isInstance(stream)) {
				Object inner = field.get(stream);
				if (inner == null) {
					break;
				}
				stream = inner;
			}
		} catch (Throwable t) {
			// the stream found so far
		}
		return stream;
	}
}
