/*
 * Picks once, at class load, the helper that getInstance returns: the base class on 1.5 runtimes,
 * otherwise Java16Helper loaded by name.
 */
package com.torrenex.agent.core;

import java.util.Collections;
import java.util.List;

/**
 * Provides a Java 1.6 specific helper where available, a default instance otherwise.
 */
public class RuntimeHelper {

	private static RuntimeHelper instance;
	static {
		try {
			if (System.getProperty("java.version").startsWith("1.5")) {
				instance = new RuntimeHelper();
			}
			else {
				instance = (RuntimeHelper)Class.forName("com.torrenex.agent.base.Java16Helper").newInstance(); //$NON-NLS-1$
			}
		}
		catch (Throwable t) {
			// Any failure, such as a missing class, falls back to the base helper.
			instance = new RuntimeHelper();
		}
	}
	
	public static RuntimeHelper getInstance() {
		return instance;
	}
	
	protected RuntimeHelper() {
	}
	
	public List<String> getNames() {
		return Collections.emptyList();
	}

}
