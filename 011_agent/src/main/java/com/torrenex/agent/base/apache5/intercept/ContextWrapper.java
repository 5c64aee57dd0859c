package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.probe2.TraceNode;

/**
 * Wraps a library object so that the work it starts later carries the trace of the request that is
 * being sent.
 */
public interface ContextWrapper {
	Object wrap(Object argument, TraceNode trace);
}
