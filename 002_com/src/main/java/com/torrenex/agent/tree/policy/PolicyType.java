package com.torrenex.agent.tree.policy;

/**
 * The policy of a transaction tree node; a node keeps it as its key string, an error node the name of
 * its error.
 */
public enum PolicyType {
	NORMAL("normal"),
	ERROR("error");

	private final String key;

	private PolicyType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
