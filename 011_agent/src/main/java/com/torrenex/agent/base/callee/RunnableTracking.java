/*
 * Wraps a Runnable so that each run is bracketed by the enter and exit hooks inherited from
 * TrackedTask. exit sits in finally, which keeps the pair balanced when the delegate throws.
 */
package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Keep;
import com.torrenex.agent.base.interception.FilterRegistry;
import com.torrenex.agent.base.probe.tracking.TrackedTask;

@Keep
public class RunnableTracking extends TrackedTask implements Runnable {
	private final Runnable delegate;

	public RunnableTracking(Runnable delegate, int statId, FilterRegistry filterRegistry, int maxDepth) {
		super(statId, filterRegistry, maxDepth);
		this.delegate = delegate;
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
}
