package com.torrenex.agent.base.probe2.builtin;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The JMS probe (builtin.JmsProbe): sent and received messages. Its interceptions are not part of this
 * build (008's probe.impl.JmsInterceptor holds them in another dialect): it lists none.
 */
public class JmsInterceptor extends AbstractProbe {

	public JmsInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
