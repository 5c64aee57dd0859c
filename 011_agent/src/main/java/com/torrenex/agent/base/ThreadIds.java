/*
 * Reads a thread's id, preferring a direct field read through Unsafe on Thread's "tid" or
 * "uniqueId" field. When neither field's offset is found, it uses Thread.threadId via reflection
 * on Java 19 and later, and as a last resort Thread.getId. An offset of 0 is treated as "no field
 * found".
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.util.UnsafeAccess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ThreadIds {
	private static final long threadIdOffset;
	private static final Method threadIdMethod;

	static {
		long offset = 0;
		try {
			Field tidField = Thread.class.getDeclaredField("tid");
			offset = UnsafeAccess.objectFieldOffset2(tidField);
		} catch (Throwable t) {
			try {
				Field tidField = Thread.class.getDeclaredField("uniqueId");
				offset = UnsafeAccess.objectFieldOffset2(tidField);
			} catch (Throwable t2) {
			}
		}
		Method method = null;
		// The reflective threadId lookup is used only when no field offset was found.
		if (offset == 0 && JavaVersion.majorVersion >= 19) {
			try {
				method = Thread.class.getMethod("threadId");
			} catch (Throwable t) {
			}
		}
		threadIdOffset = offset;
		threadIdMethod = method;
	}

	/**
	 * Any failure in the preferred path falls through to getId. If that also fails, the result is
	 * 0.
	 */
	public static long getThreadId(Thread t) {
		try {
			if (threadIdOffset != 0) {
				return UnsafeAccess.getLong2(t, threadIdOffset);
			} else if (threadIdMethod != null) {
				return (Long) threadIdMethod.invoke(t);
			}
		} catch (Throwable e) {
		}
		try {
			return t.getId();
		} catch (Throwable e) {
		}
		return 0;
	}
}
