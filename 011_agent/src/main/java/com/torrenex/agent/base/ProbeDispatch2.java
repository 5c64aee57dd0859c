/*
 * Static entry points that route method entry, return and thrown-error events to the ProbeCallback
 * registered under a probe id in ProbeRegistry2. All three share one static enabled switch that
 * starts false, so nothing is delivered until setEnabled(true) is called. An id with no registered
 * probe is silently ignored. Any Throwable a callback throws goes to ProbeRegistry.handleThrowable
 * instead of propagating to the caller.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.events.buffer.ProbeCallback;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.ProbeRegistry2;

public class ProbeDispatch2 {

	private static boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		ProbeDispatch2.enabled = enabled;
	}

	public static void dispatchEnter(Object[] args, int probeId, Class clazz, String name, String description,
		String spec, Object config) {
		if (!enabled) {
			return;
		}
		// The lookup happens on every call, so a probe registered or removed after startup takes
		// effect on the next event.
		ProbeCallback probe = ProbeRegistry2.getProbe(probeId);
		if (probe != null) {
			// Catching Throwable, not just Exception, keeps even errors raised inside a callback
			// from escaping into the method that reported the event.
			try {
				probe.onCall(config, clazz, name, description, spec, args);
			} catch (Throwable ex) {
				ProbeRegistry.handleThrowable(ex);
			}
		}
	}

	public static void dispatchValue(Object value, int probeId, Class clazz, String name, String description,
		String spec) {
		if (!enabled) {
			return;
		}
		ProbeCallback probe = ProbeRegistry2.getProbe(probeId);
		if (probe != null) {
			try {
				probe.onReturn(clazz, name, description, spec, value);
			} catch (Throwable t) {
				ProbeRegistry.handleThrowable(t);
			}
		}
	}

	public static void dispatchError(Throwable error, int probeId, Class clazz, String name, String description,
		String spec) {
		if (!enabled) {
			return;
		}
		ProbeCallback probe = ProbeRegistry2.getProbe(probeId);
		if (probe != null) {
			try {
				probe.onThrow(clazz, name, description, spec, error);
			} catch (Throwable t) {
				ProbeRegistry.handleThrowable(t);
			}
		}
	}
}
