package com.torrenex.agent.policy;

import com.torrenex.agent.tree.policy.PolicyType;

/**
 * The policies of transaction tree nodes by the strings that the nodes keep: a policy's key, or for an error
 * the name of the error.
 */
public class PolicyTypes {

	/**
	 * The policy of that key; a string that is no policy's key is the name of an error.
	 */
	public static PolicyType getPolicyType(String policy) {
		for (PolicyType type : PolicyType.values()) {
			if (type.getKey().equals(policy)) {
				return type;
			}
		}
		return PolicyType.ERROR;
	}

	/**
	 * The policy's key, for an error followed by the name of the error if withErrorName; null for no policy,
	 * and for the normal policy if normalAsNull.
	 */
	public static String getVerbosePolicyType(String policy, boolean withErrorName, boolean normalAsNull) {
		if (policy == null) {
			return null;
		}
		PolicyType type = getPolicyType(policy);
		if (type == PolicyType.NORMAL && normalAsNull) {
			return null;
		}
		return type == PolicyType.ERROR && withErrorName ? type.getKey() + ": " + policy : type.getKey();
	}
}
