package com.torrenex.agent.base.hibernate;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Base of the ORM interceptors of the persistence probe: they work on the shared {@link InterceptionState}
 * and its tracker.
 */
public abstract class InterceptionBase extends AbstractProbe {

	protected final InterceptionState contextImpl;
	protected final InterceptionState.Tracker accessor;
	protected final InterceptionState.Tracker tracker;
	/**
	 * Whether only the queries are intercepted, not the entity and collection work.
	 */
	protected final boolean queryMode;

	protected InterceptionBase(InterceptionState state, boolean queryMode) {
		super(true);
		this.contextImpl = state;
		this.accessor = tracker = state.tracker;
		this.queryMode = queryMode;
	}

	protected InterceptionState.SessionState sessionState() {
		return contextImpl.currentSession();
	}

	/**
	 * The interceptions of the queries; an interceptor whose interceptions are not part of this build lists
	 * none.
	 */
	public InterceptionDefinition[] queryInterceptions() {
		return new InterceptionDefinition[0];
	}

	public InterceptionDefinition[] cascadeInterceptions() {
		return new InterceptionDefinition[0];
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return queryMode ? queryInterceptions() : combine(queryInterceptions(), cascadeInterceptions());
	}

	/**
	 * Starts the query that a session runs itself, such as the flush before a query, described by its
	 * target.
	 */
	protected void beginSessionQuery(HibernateInterceptor.EntityDescriber describer, Object target, InterceptionState.SessionState state) {
		if (state.query.pendingResult == null) {
			state.query.pendingResult = new InterceptionState.PendingResult(contextImpl, describer.describeEntity(target), 3, null);
		}
		tracker.enter();
	}
}
