package com.torrenex.agent.base.probe2.builtin;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The JNDI probe (builtin.JndiProbe): lookups. The interceptions of this probe are not part of this build: it lists none.
 */
public class JndiInterceptor extends AbstractProbe {

	public JndiInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
