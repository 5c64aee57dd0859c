package com.torrenex.agent.base.executor;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The tracking probe's own tracking type (its slot 8): while it is active on a thread, tasks handed
 * to executors there are not tracked as executor tasks. It holds the flags that the probe's state
 * reports. The interceptions of this type are not part of this build: it lists none.
 */
public class TrackingState extends AbstractProbe {
	public boolean configFlag;
	public boolean anyExcluded;
	public boolean anyDetected;

	/**
	 * The tracking's thread states and requested types are handed in; the probe keeps none of them.
	 */
	TrackingState(ThreadLocal<ExecutorTracking.ThreadState> threadState, boolean[] requestedTypes) {
		super(true);
	}

	/**
	 * Clears what was detected since the last capture.
	 */
	public void reset() {
		anyExcluded = false;
		anyDetected = false;
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}

	/**
	 * A call site that a token carries besides its id.
	 */
	public static class CallSite {
	}
}
