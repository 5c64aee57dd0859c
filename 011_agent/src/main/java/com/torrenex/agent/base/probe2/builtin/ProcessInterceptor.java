package com.torrenex.agent.base.probe2.builtin;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The process probe (builtin.ProcessProbe): started processes and their streams. The interceptions of this probe are not part of this build: it lists none.
 */
public class ProcessInterceptor extends AbstractProbe {

	public ProcessInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
