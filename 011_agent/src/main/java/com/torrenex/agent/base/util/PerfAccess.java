/*
 * Reaches the platform Perf class reflectively, loading sun.misc.Perf or, if that fails,
 * jdk.internal.perf.Perf. On first use it caches the Perf instance and its createString method in
 * static fields, and createString then invokes that method on the instance.
 */
package com.torrenex.agent.base.util;

import java.lang.reflect.Method;

import com.torrenex.agent.base.util.reflect.Reflect;

/**
 * Protect against failure in Perf.
 * <p>
 * Uses reflection so that either sun.misc.Perf or jdk.internal.perf.Perf can be accessed.
 */
public class PerfAccess {

	public static final int DEFAULT_UNITS = 5;

	private static Object perfInstance;

	private static boolean initFailed;
	private static Method createStringMethod;

	/**
	 * Synchronized so the lookup runs once even under concurrent first calls. The first failure
	 * sets initFailed and rethrows the original Throwable. After that this returns false without
	 * retrying, and createString throws RuntimeException instead.
	 */
	private static synchronized boolean initPerf() throws Throwable {
		if (perfInstance == null && !initFailed) {
			try {
				Class perfClass;
				try {
					perfClass = Class.forName("sun.misc.Perf");
				}
				catch (Throwable t) {
					perfClass = Class.forName("jdk.internal.perf.Perf");
				}
				Method getPerfMethod = perfClass.getMethod("getPerf");
				Reflect.makeAccessible(getPerfMethod);
				perfInstance = getPerfMethod.invoke(null);
				createStringMethod = perfClass.getMethod("createString", String.class, int.class, int.class, String.class, int.class);
				Reflect.makeAccessible(createStringMethod);
			}
			catch (Throwable t) {
				initFailed = true;
				throw t;
			}
		}
		return !initFailed;
	}

	public static Object createString(String name, int variability, int units, String sval, int maxLength) throws Throwable {
		if (initPerf()) {
			return createStringMethod.invoke(perfInstance, name, variability, units, sval, maxLength);
		}
		throw new RuntimeException("Perf could not be initialized");
	}

	public static Object createString(String name, int variability, int units, String sval) throws Throwable {
		// maxLength defaults to the length of sval, so a null sval throws NullPointerException
		// here.
		return createString(name, variability, units, sval, sval.length());
	}
}
