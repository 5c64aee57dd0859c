package com.torrenex.agent.base.interception;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Tracks the start of threads into the thread that started them. The interceptions of this probe are not part of this build: it lists none.
 */
public class ThreadStartInterceptor extends AbstractProbe {

	public ThreadStartInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
