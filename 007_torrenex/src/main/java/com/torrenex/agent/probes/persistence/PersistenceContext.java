package com.torrenex.agent.probes.persistence;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.telemetry.model.ChartDescriptor;

/**
 * The persistence probe (JPA and Hibernate operations), whose handlers intercept the persistence
 * frameworks; the JDBC probe shares it. It intercepts no methods of its own.
 */
public class PersistenceContext extends AbstractInterceptor {

	public PersistenceContext(boolean enabled) {
		setEnabled(enabled);
	}

	@Override
	public MetricBuilder getConfig() {
		return ((ChartDescriptor)MetricBuilder.create("JPA/Hibernate").setVisible(true)).setPersistent(true);
	}

	@Override
	public InterceptionMethod[] openScope() {
		return new InterceptionMethod[0];
	}
}
