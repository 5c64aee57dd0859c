package com.torrenex.agent.builtin;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.appserver.HookHandler;
import com.torrenex.agent.core.InstrumentationHook;

/**
 * What the transaction probes' hooks report to: the tracker of the current thread; their errors go to the
 * agent log.
 */
public class HookSettings implements HookHandler {

	@Override
	public InstrumentationHook openScope() {
		return AgentRegistry.getInstance().getThreadTracker();
	}

	@Override
	public void onError(Throwable throwable) {
		AgentLog.error(throwable);
	}

	@Override
	public boolean getConfig() {
		return true;
	}
}
