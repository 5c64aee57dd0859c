/*
 * Wraps a Runnable so that each run first passes the stored token to the interceptor's
 * setStartMethod and then runs the delegate. Nothing runs after the delegate, so there is no
 * matching exit call.
 */
package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Keep;
import com.torrenex.agent.base.interception.VirtualThreadInterceptor;

@Keep
public class VirtualThreadTracking implements Runnable {
	private final Runnable delegate;
	private final VirtualThreadInterceptor tracker;
	private final long token;

	public VirtualThreadTracking(Runnable delegate, VirtualThreadInterceptor tracker, long token) {
		this.delegate = delegate;
		this.tracker = tracker;
		this.token = token;
	}

	@Override
	public void run() {
		enter();
		delegate.run();
	}

	private void enter() {
		tracker.setStartMethod(token);
	}

}
