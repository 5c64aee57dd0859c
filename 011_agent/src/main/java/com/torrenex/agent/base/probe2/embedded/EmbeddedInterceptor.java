package com.torrenex.agent.base.probe2.embedded;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The embedded probe (builtin.EmbeddedProbe): probes that libraries declare themselves. The interceptions of this probe are not part of this build: it lists none.
 */
public class EmbeddedInterceptor extends AbstractProbe {

	public EmbeddedInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
