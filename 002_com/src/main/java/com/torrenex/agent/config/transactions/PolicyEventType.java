package com.torrenex.agent.config.transactions;

import com.torrenex.agent.tree.policy.PolicyType;

/**
 * How a transaction ended, as its policy judged it.
 */
public enum PolicyEventType {
	NORMAL(PolicyType.NORMAL), SLOW(PolicyType.SLOW), VERY_SLOW(PolicyType.VERY_SLOW), ERROR(PolicyType.ERROR), OVERDUE(PolicyType.OVERDUE);

	private final PolicyType treePolicyType;

	private PolicyEventType(PolicyType treePolicyType) {
		this.treePolicyType = treePolicyType;
	}

	/**
	 * The policy that a transaction tree node gets for such an end.
	 */
	public PolicyType getTransactionTreePolicyType() {
		return treePolicyType;
	}

	/**
	 * The byte that a sampled transaction carries for its event type.
	 */
	public byte getSamplingIdentifier() {
		return (byte)ordinal();
	}

	public static PolicyEventType getBySamplingIdentifier(byte identifier) {
		return values()[identifier];
	}
}
