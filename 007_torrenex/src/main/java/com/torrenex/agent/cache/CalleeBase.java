/*
 * Base for probe handlers that keeps the interceptor they forward to and builds the class name of
 * a generated callee class from a prefix and the handler's order. injectProbes loads each such
 * class by name and stores the interceptor in its public static probe field. It does this only for
 * AbstractInterceptor interceptors.
 */
package com.torrenex.agent.cache;

import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.Interceptor;
import com.torrenex.agent.probe3.AbstractInterceptor;

import java.util.List;

public abstract class CalleeBase implements ProbeHandler {

	protected ConfigProvider interceptor;

	private static final String calleeSuffix = "Callee";

	public abstract int getOrder();

	public static void injectProbes(List<CalleeBase> probes, String probeClass) {
		for (CalleeBase callee : probes) {
			if (callee.getInterceptor() instanceof AbstractInterceptor) {
				// sets the static "probe" field of the generated callee class; failures are ignored
				try {
					Class c = Class.forName(callee.probeName(probeClass));
					c.getField("probe").set(null, callee.getInterceptor());
				} catch (Throwable ignored) {
				}
			}
		}
	}

	protected CalleeBase(ConfigProvider interceptor) {
		this.interceptor = interceptor;
	}

	/**
	 * Returns null when the interceptor is not an Interceptor.
	 */
	public InterceptionMethod[] getMetaData() {
		return interceptor instanceof Interceptor ? ((Interceptor) interceptor).openScope() : null;
	}

	public ConfigProvider getInterceptor() {
		return interceptor;
	}

	/**
	 * Example: prefix "Call" with order 5 gives "CallP5Callee", and with order -3 gives
	 * "CallPM3Callee".
	 */
	public String probeName(String direction) {
		return direction + probeSuffix() + calleeSuffix;
	}

	protected String probeSuffix() {
		// negative orders are written as "M" followed by the absolute value
		return "P" + (getOrder() < 0 ? "M" + -getOrder() : getOrder());
	}

}
