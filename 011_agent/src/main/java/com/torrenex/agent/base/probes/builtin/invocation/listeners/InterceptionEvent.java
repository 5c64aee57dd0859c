package com.torrenex.agent.base.probes.builtin.invocation.listeners;

import java.lang.reflect.Method;

/**
 * One intercepted invocation as its listener sees it on entry and exit.
 */
public class InterceptionEvent {
	public final Method method;
	/**
	 * Set by a listener that begins a transaction for the invocation; 0 for none.
	 */
	public long trackingId;
	/**
	 * The invocation's result or exception, set before the exit.
	 */
	public Object exitData;

	public InterceptionEvent(Method method) {
		this.method = method;
	}
}
