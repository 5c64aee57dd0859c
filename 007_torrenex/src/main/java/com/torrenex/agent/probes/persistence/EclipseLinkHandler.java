package com.torrenex.agent.probes.persistence;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe3.AbstractInterceptor;

/**
 * The handler of the persistence probe for EclipseLink sessions, created with the probe's context and whether queries are
 * recorded as their text. The generated callee of its order calls its handler methods.
 */
public class EclipseLinkHandler extends AbstractInterceptor {

	protected final PersistenceContext context;
	protected final boolean queryMode;

	public EclipseLinkHandler(PersistenceContext context, boolean queryMode) {
		this.context = context;
		this.queryMode = queryMode;
	}

	@Override
	public InterceptionMethod[] openScope() {
		return new InterceptionMethod[0];
	}
}
