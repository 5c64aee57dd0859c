package com.torrenex.agent.base.probe2.tracking;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Keeps the agent's thread-local state of a thread's tasks. The interceptions of this probe are not part of this build: it lists none.
 */
public class ThreadLocalInterceptor extends AbstractProbe {

	public ThreadLocalInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
