package com.torrenex.agent.base.probe2.builtin;

import com.torrenex.agent.base.hibernate.InterceptionState;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The JDBC probe of the profiler (builtin.JdbcProbe), which shares the persistence probe's state. Its
 * interceptions are not part of this build (009's jdbcpool.ConnectionPoolProbe holds them in another
 * dialect): it lists none.
 */
public class JdbcInterceptor extends AbstractProbe {
	private final InterceptionState state;
	private final boolean fullQuery;

	public JdbcInterceptor(InterceptionState state, boolean fullQuery) {
		super(true);
		this.state = state;
		this.fullQuery = fullQuery;
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}
}
