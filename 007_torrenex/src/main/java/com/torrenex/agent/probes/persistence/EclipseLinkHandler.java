package com.torrenex.agent.probes.persistence;

/**
 * The handler of the persistence probe for EclipseLink sessions, created with the probe's context and whether queries are
 * recorded as their text. The callee of its order calls its handler methods.
 */
public class EclipseLinkHandler extends PersistenceHandler {

	public EclipseLinkHandler(PersistenceContext context, boolean queryMode) {
		super(context, queryMode);
	}

	public void enterExecuteRead(Class<?> type, Object query) {
		begin(describe("EclipseLink read", query));
	}

	public void exitExecuteRead(Class<?> type) {
		end();
	}

	public void executeReadException(Throwable t, Class<?> type) {
		end();
	}

	public void enterPreQueryFlush(Class<?> type, Object session) {
		begin("EclipseLink flush");
	}

	public void exitPreQueryFlush(Class<?> type) {
		end();
	}
}
