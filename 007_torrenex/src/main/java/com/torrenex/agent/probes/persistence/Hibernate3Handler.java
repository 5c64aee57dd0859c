package com.torrenex.agent.probes.persistence;

/**
 * The handler of the persistence probe for Hibernate 3 sessions, created with the probe's context and whether queries are
 * recorded as their text. The callee of its order calls its handler methods.
 */
public class Hibernate3Handler extends PersistenceHandler {

	public Hibernate3Handler(PersistenceContext context, boolean queryMode) {
		super(context, queryMode);
	}

	public void enterAutoFlush(Class<?> type, Object session) {
		begin("Hibernate auto flush");
	}

	public void exitAutoFlush(Class<?> type) {
		end();
	}

	public void enterClassicQuery(int kind, Class<?> type, Object session, String queryString) {
		begin(describe("Hibernate query", queryString));
	}

	public void exitClassicQuery(int kind, Class<?> type) {
		end();
	}

	public void classicQueryException(int kind, Throwable t, Class<?> type) {
		end();
	}

	public void enterCriteria(Class<?> type, Object criteria) {
		begin(describe("Hibernate criteria", criteria));
	}

	public void exitCriteria(Class<?> type) {
		end();
	}

	public void criteriaException(Throwable t, Class<?> type) {
		end();
	}

	public void enterQuery(int kind, Class<?> type, Object query) {
		begin(describe("Hibernate query", query));
	}

	public void exitQuery(int kind, Class<?> type) {
		end();
	}

	public void queryException(int kind, Throwable t, Class<?> type) {
		end();
	}
}
