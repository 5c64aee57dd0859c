package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Callee;
import com.torrenex.agent.base.executor.ExecutorTracking;
import com.torrenex.agent.base.probe.wrapper.TrackingBase;

import java.util.concurrent.Callable;

/** Delegating {@link Callable} wrapper that notifies a tracking component before and after the {@code call} method runs. */
@Callee
public class CallableTracking extends TrackingBase implements Callable {
	/** The delegate {@link Callable}. */
	private final Callable	delegate;

	/**
	 * Creates a new delegating {@link Callable} wrapper.
	 * @param delegate the delegate {@link Callable}
	 * @param executorId the executor ID
	 * @param tracking the tracking component
	 * @param id the callee wrapper ID
	 */
	public CallableTracking(final Callable delegate, final int executorId, final ExecutorTracking tracking, final int id) {
		super(executorId, tracking, id);
		this.delegate = delegate;
	}

	@Override
	public Object call() throws Exception {
		// enter() runs before the delegate and exit() sits in the finally block, so every enter is
		// paired with an exit even when the delegate's call() throws.
		enter();
		try {
			return delegate.call();
		} finally {
			exit();
		}
	}
}
