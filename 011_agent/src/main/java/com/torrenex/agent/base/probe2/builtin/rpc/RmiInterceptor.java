package com.torrenex.agent.base.probe2.builtin.rpc;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probes.builtin.invocation.listeners.InterceptionListener;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The RMI probe (builtin.RmiProbe): remote calls, told to a listener for the transaction probes. Its
 * interceptions are not part of this build: it lists none.
 */
public class RmiInterceptor extends AbstractProbe {
	private final InterceptionListener listener;
	private final int methodId;

	public RmiInterceptor() {
		this(null, 0);
	}

	public RmiInterceptor(InterceptionListener listener, int methodId) {
		super(true);
		this.listener = listener;
		this.methodId = methodId;
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
