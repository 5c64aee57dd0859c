package com.torrenex.agent.base.probe2.tracking;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Carries the call-tree context into asynchronous continuations. The interceptions of this probe are not part of this build: it lists none.
 */
public class AsyncInterceptor extends AbstractProbe {

	public AsyncInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
