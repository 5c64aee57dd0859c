package com.torrenex.agent.probes.persistence;

/**
 * The handler of the persistence probe for JPA entity managers, created with the probe's context and whether queries are
 * recorded as their text. The callee of its order calls its handler methods.
 */
public class JpaHandler extends PersistenceHandler {

	public JpaHandler(PersistenceContext context, boolean queryMode) {
		super(context, queryMode);
	}

	public void enterQuery(Class<?> type, Object query) {
		begin(describe("JPA query", query));
	}

	public void exitQuery(Class<?> type) {
		end();
	}
}
