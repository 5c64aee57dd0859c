package com.torrenex.agent.base.config;

import com.torrenex.agent.trigger.MethodIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * The ids that the native agent gave the methods named in the session configuration. The agent
 * hands them over before the session is loaded: an array of groups of four, class name (with '.'
 * or '/'), method name, signature and the id as an {@link Integer}.
 */
public class MethodIdResolver {

	private static final Map<MethodIdentifier, Integer> methodIds = new HashMap<>();

	public static synchronized void resolve(Object[] methods) {
		if (methods == null) {
			return;
		}
		for (int i = 0; i + 3 < methods.length; i += 4) {
			MethodIdentifier method = new MethodIdentifier((String) methods[i], (String) methods[i + 1], (String) methods[i + 2]);
			methodIds.put(method, (Integer) methods[i + 3]);
		}
	}

	/**
	 * 0 for a method that the agent did not resolve.
	 */
	public static synchronized int resolve(MethodIdentifier method) {
		if (method.getClassName() == null || method.getMethodName() == null || method.getMethodSignature() == null) {
			return 0;
		}
		Integer id = methodIds.get(method);
		return id == null ? 0 : id;
	}
}
