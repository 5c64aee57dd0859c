/*
 * Wraps a Callable so that each call runs between the enter and exit hooks inherited from
 * TrackedTask, which is set up with a stat id, filter registry and maximum depth.
 */
package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Keep;
import com.torrenex.agent.base.interception.FilterRegistry;
import com.torrenex.agent.base.probe.tracking.TrackedTask;

import java.util.concurrent.Callable;

@Keep
public class CallableTracking extends TrackedTask implements Callable {
	private final Callable delegate;

	public CallableTracking(Callable delegate, int statId, FilterRegistry filterRegistry, int maxDepth) {
		super(statId, filterRegistry, maxDepth);
		this.delegate = delegate;
	}

	@Override
	public Object call() throws Exception {
		enter();
		try {
			return delegate.call();
		} finally {
			exit();
		}
	}
}
