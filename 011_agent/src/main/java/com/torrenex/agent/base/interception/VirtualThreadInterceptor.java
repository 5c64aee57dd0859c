package com.torrenex.agent.base.interception;

import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Tracks virtual threads into the thread that started them: the started task hands the start method's
 * token to the native agent on the virtual thread that runs it. Its interceptions are not part of this
 * build: it lists none.
 */
public class VirtualThreadInterceptor extends AbstractProbe {

	public VirtualThreadInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}

	public void setStartMethod(long token) {
		ProbeRegistry.AgentNatives.setVirtualThreadStartMethod0(token, ThreadContext.currentContextFor(false).threadId);
	}
}
