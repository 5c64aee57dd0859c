package com.torrenex.agent.probes.persistence;

import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe3.AbstractInterceptor;

/**
 * The base of the persistence probe's handlers: an operation of a persistence framework (a query, a
 * flush) is recorded as an entry of the persistence probe, from its outermost enter to its exit, with the
 * query as its text if queries are recorded so.
 */
public abstract class PersistenceHandler extends AbstractInterceptor {

	protected final PersistenceContext context;
	protected final boolean queryMode;

	private final ThreadLocal<CallState<BaseEntry>> states = new ThreadLocal<CallState<BaseEntry>>() {
		@Override
		protected CallState<BaseEntry> initialValue() {
			return new CallState<BaseEntry>(PersistenceHandler.this);
		}
	};

	protected PersistenceHandler(PersistenceContext context, boolean queryMode) {
		this.context = context;
		this.queryMode = queryMode;
	}

	@Override
	public InterceptionMethod[] openScope() {
		return new InterceptionMethod[0];
	}

	/**
	 * The name of an operation, with the query if queries are recorded as their text.
	 */
	protected String describe(String operation, Object query) {
		return queryMode && query != null ? operation + ": " + query : operation;
	}

	protected void begin(String name) {
		CallState<BaseEntry> state = states.get();
		if (state.enter() && engine.isEnabled()) {
			state.entry = new BaseEntry(engine, name);
		}
	}

	/**
	 * Ends the operation, normally or by an exception.
	 */
	protected void end() {
		CallState<BaseEntry> state = states.get();
		BaseEntry entry = state.exit(this);
		if (entry != null) {
			entry.complete(engine);
			engine.dispatch(state.hook, entry);
		}
	}
}
