package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Callee;
import com.torrenex.agent.base.executor.ExecutorTracking;
import com.torrenex.agent.base.probe.wrapper.TrackingBase;

/** Delegating {@link Runnable} wrapper that notifies a tracking component before and after the {@code run} method runs. */
@Callee
public class RunnableTracking extends TrackingBase implements Runnable {
	/** The delegate {@link Runnable}. */
	private final Runnable	delegate;

	/**
	 * Creates a new delegating {@link Runnable} wrapper.
	 * @param delegate the delegate {@link Runnable}
	 * @param executorId the executor ID
	 * @param tracking the tracking component
	 * @param id the callee wrapper ID
	 */
	public RunnableTracking(final Runnable delegate, final int executorId, final ExecutorTracking tracking, final int id) {
		super(executorId, tracking, id);
		this.delegate = delegate;
	}

	@Override
	public void run() {
		// exit() sits in finally, so each enter is matched by an exit even when the delegate
		// throws.
		enter();
		try {
			this.delegate.run();
		} finally {
			exit();
		}
	}
}
