package com.torrenex.agent.probes;

/**
 * The SQL text that a prepared statement was created with.
 */
public class QueryText {

	private final String text;

	public QueryText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
