/*
 * Signals the agent core on each call of an exceptional method; openScope returns null, so this
 * hook lists no bytecode hooks of its own.
 */
package com.torrenex.agent.appserver;

import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.core.probe.spec.Instrumented;
import com.torrenex.agent.core.probe.spec.MethodSpec;

/**
 * Advice that reports calls of {@code exceptional} methods.
 */
@Instrumented(methods = @MethodSpec(name = "exceptional", flags = 6144))
public class ExceptionalHook extends DelegatingHook {

	@Override
	public InterceptionMethod[] openScope() {
		return null;
	}

	public void onExceptional(final Class type, final Object target) {
		AgentControl.e();
	}

}
