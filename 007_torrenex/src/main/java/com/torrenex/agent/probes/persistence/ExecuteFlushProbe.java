package com.torrenex.agent.probes.persistence;

/**
 * The handler of the persistence probe for OpenJPA flushes, created with the probe's context and whether queries are
 * recorded as their text. The callee of its order calls its handler methods.
 */
public class ExecuteFlushProbe extends PersistenceHandler {

	public ExecuteFlushProbe(PersistenceContext context, boolean queryMode) {
		super(context, queryMode);
	}

	public void enterExecute(Class<?> type, Object query) {
		begin(describe("OpenJPA query", query));
	}

	public void exitExecute(Class<?> type) {
		end();
	}

	public void executeException(Throwable t, Class<?> type) {
		end();
	}

	public void enterFlush(Class<?> type, Object broker) {
		begin("OpenJPA flush");
	}

	public void exitFlush(Class<?> type) {
		end();
	}
}
