package com.torrenex.agent.base.probes.builtin.invocation.listeners;

import com.torrenex.agent.base.ProbeBackend;

/**
 * Is told about the invocations that a probe intercepts.
 */
public interface InterceptionListener {
	void onEnter(ProbeBackend backend, InterceptionEvent event);

	void onExit(ProbeBackend backend, InterceptionEvent event);
}
