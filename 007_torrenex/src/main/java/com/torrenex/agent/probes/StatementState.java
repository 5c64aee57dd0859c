package com.torrenex.agent.probes;

import com.torrenex.agent.probe3.AbstractInterceptor;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The JDBC probe's state on one thread: the statement being executed and its entry, the parameters set on
 * prepared statements and the texts they were prepared with.
 */
public class StatementState extends AbstractInterceptor.CallState<StatementEntry> {

	public Object statement;
	/** The connection and text of the statement being prepared. */
	Object preparingConnection;
	String preparingText;
	private final Map<Object, Object> parameterMaps = new WeakHashMap<Object, Object>();
	private final Map<Object, QueryText> queryTexts = new WeakHashMap<Object, QueryText>();

	public StatementState(AbstractInterceptor interceptor) {
		super(interceptor);
	}

	public Map<Object, Object> getParameterMaps() {
		return parameterMaps;
	}

	public Map<Object, QueryText> getQueryTexts() {
		return queryTexts;
	}
}
