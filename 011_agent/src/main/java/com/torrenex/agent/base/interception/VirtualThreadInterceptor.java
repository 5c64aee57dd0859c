package com.torrenex.agent.base.interception;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Tracks virtual threads into the thread that started them: the started task hands the start method's
 * token to the thread that runs it. Its interceptions are not part of this build: it lists none.
 */
public class VirtualThreadInterceptor extends AbstractProbe {
	private final ThreadLocal<long[]> startMethod = PlatformSupport.getPlatformHelper().createThreadLocal(() -> new long[1]);

	public VirtualThreadInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}

	public void setStartMethod(long token) {
		startMethod.get()[0] = token;
	}
}
