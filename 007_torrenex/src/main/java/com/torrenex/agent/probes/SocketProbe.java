package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe3.AbstractInterceptor;

/**
 * The probe of socket connections; the generated callee of its order calls its handler methods.
 */
public class SocketProbe extends AbstractInterceptor {

	@Override
	public MetricBuilder getConfig() {
		return MetricBuilder.create("Sockets").setVisible(true);
	}

	@Override
	public InterceptionMethod[] openScope() {
		return new InterceptionMethod[0];
	}
}
