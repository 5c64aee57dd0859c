package com.torrenex.agent.tree.policy;

/**
 * The policy of a transaction tree node; a node keeps it as its key string.
 */
public enum PolicyType {
	NORMAL("normal");

	private final String key;

	private PolicyType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
