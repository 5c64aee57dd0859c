package com.torrenex.agent.base.probe2.builtin;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The socket probe (builtin.SocketProbe): connections, reads and writes. The interceptions of this probe are not part of this build: it lists none.
 */
public class SocketInterceptor extends AbstractProbe {

	public SocketInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
