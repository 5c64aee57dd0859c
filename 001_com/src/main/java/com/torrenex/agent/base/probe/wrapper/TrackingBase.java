package com.torrenex.agent.base.probe.wrapper;

import com.torrenex.agent.base.executor.ExecutorTracking;

/**
 * Base of the task wrappers that executor tracking hands to an executor: running the task enters
 * the call site of its submission on the running thread, and leaving it restores the thread.
 */
public abstract class TrackingBase {
	private final int callSiteId;
	private final ExecutorTracking tracking;
	private final int type;

	protected TrackingBase(int callSiteId, ExecutorTracking tracking, int type) {
		this.callSiteId = callSiteId;
		this.tracking = tracking;
		this.type = type;
	}

	protected void enter() {
		tracking.recordTypeEntry(callSiteId, type);
	}

	protected void exit() {
		tracking.unwindAndRestore();
	}
}
