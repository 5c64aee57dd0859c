package com.torrenex.agent.policy;

import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.tree.NodeInfo;

/**
 * Judges the transactions of a policy by their durations (nanoseconds) and errors.
 */
public class PolicyHandler {

	private static final long NANOS_PER_MILLI = 1000000L;

	private final PolicyDef policy;

	public PolicyHandler(PolicyDef policy) {
		this.policy = policy;
	}

	public PolicyDef getPolicy() {
		return policy;
	}

	/**
	 * An error wins over the duration.
	 */
	public PolicyEventType evaluate(String usedError, long duration, NodeInfo info) {
		if (usedError != null) {
			return PolicyEventType.ERROR;
		}
		if (exceeds(duration, policy.getVerySlowMillis())) {
			return PolicyEventType.VERY_SLOW;
		}
		if (exceeds(duration, policy.getSlowMillis())) {
			return PolicyEventType.SLOW;
		}
		return PolicyEventType.NORMAL;
	}

	/**
	 * After how many nanoseconds a running transaction is overdue, -1 for never.
	 */
	public long getSamplingDistance(NodeInfo info) {
		return policy.getOverdueMillis() > 0 ? policy.getOverdueMillis() * NANOS_PER_MILLI : -1;
	}

	public boolean isOverdue(long duration, NodeInfo info) {
		return exceeds(duration, policy.getOverdueMillis());
	}

	private static boolean exceeds(long duration, long thresholdMillis) {
		return thresholdMillis > 0 && duration > thresholdMillis * NANOS_PER_MILLI;
	}
}
