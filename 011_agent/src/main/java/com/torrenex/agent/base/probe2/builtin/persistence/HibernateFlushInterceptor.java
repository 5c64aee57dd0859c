package com.torrenex.agent.base.probe2.builtin.persistence;

import com.torrenex.agent.base.hibernate.InterceptionBase;
import com.torrenex.agent.base.hibernate.InterceptionState;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The JPA-level interceptor of the persistence probe (id -18): entity manager flushes. Its interceptions
 * are not part of this build: it lists none.
 */
public class HibernateFlushInterceptor extends InterceptionBase {

	public HibernateFlushInterceptor(InterceptionState state, boolean queryMode) {
		super(state, queryMode);
	}

	@Override
	public InterceptionDefinition[] queryInterceptions() {
		return new InterceptionDefinition[0];
	}

	@Override
	public InterceptionDefinition[] cascadeInterceptions() {
		return new InterceptionDefinition[0];
	}
}
