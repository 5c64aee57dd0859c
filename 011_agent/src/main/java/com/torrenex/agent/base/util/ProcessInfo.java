/*
 * Registers the native getPid when the class loads. A registration failure is printed rather than
 * thrown, so loading still succeeds.
 */
package com.torrenex.agent.base.util;

import com.torrenex.agent.base.NativeAgentMethods;

public class ProcessInfo {
	static {
		try {
			NativeAgentMethods.register(ProcessInfo.class, 23);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static native int getPid();

}
