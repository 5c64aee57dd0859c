package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Callee;
import com.torrenex.agent.base.probe.integration.netty.NettyTracker;

/** A {@link Runnable} that notifies a {@link NettyTracker} before and after running the delegate. */
@Callee
public class NettyRunnableTracking implements Runnable {
	
	/** The delegate {@link Runnable}. */
	private final Runnable		runnable;
	/** The {@link NettyTracker} to notify. */
	private final NettyTracker	tracker;
	/** The context to pass to the tracker. */
	private final Object		context;
	
	/**
	 * Creates a new {@link NettyRunnableTracking} for the given {@link Runnable} and {@link NettyTracker} pair.
	 * @param runnable the delegate {@link Runnable} to run
	 * @param tracker the {@link NettyTracker} to notify
	 * @param context the context to pass to the tracker
	 */
	public NettyRunnableTracking(final Runnable runnable, final NettyTracker tracker, final Object context) {
		this.runnable = runnable;
		this.tracker = tracker;
		this.context = context;
	}
	
	@Override
	public void run() {
		// end() runs in finally, so the tracker sees an end for every begin, even when the
		// delegate throws; end() gets no context, only begin() does.
		beforeRun();
		try {
			runnable.run();
		} finally {
			afterRun();
		}
	}
	
	/** Marks the start of the runnable. */
	private void beforeRun() {
		this.tracker.begin(this.context);
	}
	
	/** Marks the end of the runnable. */
	private void afterRun() {
		this.tracker.end();
	}
}
