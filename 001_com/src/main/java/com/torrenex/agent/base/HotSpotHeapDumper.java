/*
 * Reports heap-dump support on non-IBM VMs and writes heap dumps by loading an internal diagnostic
 * class reflectively. dumpHeap creates that class with its public no-argument constructor and
 * invokes its dumpHeap(String, boolean). isHotSpotAvailable uses the same class lookup, so
 * availability means only that the class could be found. getGcFlags separately scans the VM
 * argument string for two collector flags.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.JavaVersion;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import jdk.internal.vm.VMSupport;

public class HotSpotHeapDumper extends RuntimeSupport {
	@Override
	public List<String> getGcFlags() {
		List<String> result = new ArrayList<String>();
		// Any failure while reading or splitting the arguments is swallowed, so the caller gets an
		// empty list or the tokens matched before the throw.
		try {
			String jvmArgs = VMSupport.getAgentProperties().getProperty("sun.jvm.args");
			if (jvmArgs != null && jvmArgs.trim().length() > 0) {
				StringTokenizer st = new StringTokenizer(jvmArgs, " ");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token.startsWith("-XX:+UseParNewGC") || token.startsWith("-XX:+UseConcMarkSweepGC")) {
						result.add(token);
					}
				}
			}
		}
		catch (Throwable e) {
			// ignore
		}
		return result;
	}

	@Override
	public boolean isHotSpotAvailable() {
		if (JavaVersion.isIbm()) {
			return false;
		}
		try {
			loadDiagnosticClass();
			return true;
		}
		catch (Throwable e) {
			// ignore
		}
		return false;
	}

	@Override
	public void dumpHeap(String fileName, boolean live) throws Exception {
		Class<?> diagnosticClass = loadDiagnosticClass();
		Method m = diagnosticClass.getMethod("dumpHeap", String.class, boolean.class);
		Object bean = diagnosticClass.getConstructor().newInstance();
		// Exceptions from the lookup or the reflective call propagate to the caller; a failure
		// inside dumpHeap itself arrives wrapped in InvocationTargetException.
		m.invoke(bean, fileName, live);
	}

	private static Class<?> loadDiagnosticClass() throws ClassNotFoundException {
		// initializes the platform management classes before the lookup
		ManagementFactory.getRuntimeMXBean();
		return Class.forName("com.sun.management.internal.HotSpotDiagnostic");
	}
}
