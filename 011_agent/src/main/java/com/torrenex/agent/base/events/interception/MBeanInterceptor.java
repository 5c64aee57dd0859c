package com.torrenex.agent.base.events.interception;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The MBean probe: MBean server invocations and attribute access. The interceptions of this probe are not part of this build: it lists none.
 */
public class MBeanInterceptor extends AbstractProbe {

	public MBeanInterceptor(boolean enabled) {
		super(true);
		this.enabled = enabled;
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
