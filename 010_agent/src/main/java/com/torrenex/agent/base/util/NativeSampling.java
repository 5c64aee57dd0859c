/*
 * Starts native sampling through a native method, printing any failure instead of throwing.
 */
package com.torrenex.agent.base.util;

class NativeSampling {

	private static void initSampling() {
		try {
			initNativeSampling0();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private static native void initNativeSampling0();

}
