package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Callee;
import com.torrenex.agent.base.executor.VirtualThreadSession;

/** Delegating {@link Runnable} wrapper that notifies a {@link VirtualThreadSession} when the delegate starts running. */
@Callee
public class VirtualThreadTracking implements Runnable {
	/** The delegate {@link Runnable}. */
	private final Runnable					delegate;
	/** The {@link VirtualThreadSession} to notify. */
	private final VirtualThreadSession		tracker;
	/** The start timestamp of the virtual thread. */
	private final long						startTime;

	/**
	 * Creates a new wrapper.
	 * @param runnable the delegate {@link Runnable}
	 * @param tracker the {@link VirtualThreadSession} to notify
	 * @param startTime the start timestamp of the virtual thread
	 */
	public VirtualThreadTracking(final Runnable runnable, final VirtualThreadSession tracker, final long startTime) {
		delegate = runnable;
		this.tracker = tracker;
		this.startTime = startTime;
	}

	@Override
	public void run() {
		// The start is recorded before the delegate runs; nothing is reported when the delegate
		// ends or throws, and the stored start time is passed through unchanged.
		markStart();
		delegate.run();
	}

	/**
	 * Marks the virtual thread as started.
	 */
	private void markStart() {
		tracker.markStarted(startTime);
	}
}
