package com.torrenex.agent.tree.policy;

/**
 * The policy of a transaction tree node; a node keeps it as its key string, an error node the name of
 * its error. The agent keeps a node as partial while its transaction runs and gives it its final policy
 * when the transaction ends.
 */
public enum PolicyType {
	NORMAL("normal"),
	ERROR("error"),
	SLOW("slow"),
	VERY_SLOW("verySlow"),
	OVERDUE("overdue"),
	PARTIAL("partial");

	private final String key;

	private PolicyType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
