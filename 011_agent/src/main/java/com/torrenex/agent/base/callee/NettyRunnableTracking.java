/*
 * Wraps a Runnable so that, around each run, a NettyTracker first releases the call site tied to
 * the stored argument and afterwards unwinds its scope. The unwind sits in a finally, so it
 * happens even when the task throws.
 */
package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Keep;
import com.torrenex.agent.base.probe.builtin.netty.NettyTracker;

@Keep
public class NettyRunnableTracking implements Runnable {
	private final Runnable delegate;
	private final NettyTracker tracker;
	private final Object argument;

	public NettyRunnableTracking(Runnable delegate, NettyTracker tracker, Object argument) {
		this.delegate = delegate;
		this.tracker = tracker;
		this.argument = argument;
	}

	@Override
	public void run() {
		enter();
		try {
			delegate.run();
		} finally {
			exit();
		}
	}

	private void enter() {
		tracker.releaseCallSite(argument);
	}

	private void exit() {
		tracker.unwindScope();
	}

}
