/*
 * Instrumented methods call these static entry points on entry, normal return and throw; while the
 * shared enabled flag is set, each looks up the handler for the probe id in ProbeRegistry and
 * forwards the event to it.
 */
package com.torrenex.agent.core;

import com.torrenex.agent.probe3.ProbeRegistry;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.cache.ProbeHandler;

/**
 * Forwards method entries, returns and exceptions of instrumented methods
 * to the probe handler registered for the given probe id.
 */
public class ProbeDispatcher {
	
	/** Whether events are forwarded to the probe handlers. */
	private static boolean enabled = false;
	
	/**
	 * Until this is called with true, every dispatch method returns without looking up a handler.
	 */
	public static void setEnabled(boolean flag) {
		enabled = flag;
	}
	
	public static void dispatchMethodEntry(int probeId, Class owner, String className, String methodName, 
			String signature, Object self, Object[] args) {
		if (enabled) {
			ProbeHandler handler = ProbeRegistry.findProbe(probeId);
			// Probe ids without a registered handler are skipped silently.
			if (handler != null) {
				try {
					handler.beforeCall(self, owner, className, methodName, signature, args);
				} 
				catch (Throwable e) {
					// Catching Throwable keeps a failing handler from breaking the instrumented
					// method; the error is reported instead.
					ProbeControl.reportError(e);
				}
			}
		}
	}
	
	public static void dispatchMethodReturn(Object value, int probeId, Class owner, String className, String methodName, 
			String signature) {
		if (enabled) {
			ProbeHandler handler = ProbeRegistry.findProbe(probeId);
			if (handler != null) {
				try {
					handler.onReturn(owner, className, methodName, signature, value);
				} 
				catch (Throwable e) {
					ProbeControl.reportError(e);
				}
			}
		}
	}
	
	public static void dispatchException(Throwable ex, int probeId, Class owner, String className, String methodName, 
			String signature) {
		if (enabled) {
			ProbeHandler handler = ProbeRegistry.findProbe(probeId);
			if (handler != null) {
				try {
					handler.onThrow(owner, className, methodName, signature, ex);
				} 
				catch (Throwable e) {
					ProbeControl.reportError(e);
				}
			}
		}
	}

}
