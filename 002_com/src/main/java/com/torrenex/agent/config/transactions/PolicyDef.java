package com.torrenex.agent.config.transactions;

import com.torrenex.agent.policy.PolicyHandler;
import com.torrenex.agent.tree.NodeInfo;

/**
 * The policy of transactions: from which duration they count as slow, very slow and overdue (milliseconds,
 * 0 for never), what counts as their error, and whether their tree nodes are split by outcome.
 */
public class PolicyDef {

	private long slowMillis;
	private long verySlowMillis;
	private long overdueMillis;
	private boolean splitTree = true;
	private boolean loggedWarningAsError;
	private boolean loggedErrorAsError;
	private transient PolicyHandler policyHandler;

	public PolicyDef() {
	}

	public PolicyDef(long slowMillis, long verySlowMillis, long overdueMillis) {
		this.slowMillis = slowMillis;
		this.verySlowMillis = verySlowMillis;
		this.overdueMillis = overdueMillis;
	}

	public synchronized PolicyHandler getPolicyHandler() {
		if (policyHandler == null) {
			policyHandler = new PolicyHandler(this);
		}
		return policyHandler;
	}

	public long getSlowMillis() {
		return slowMillis;
	}

	public long getVerySlowMillis() {
		return verySlowMillis;
	}

	public long getOverdueMillis() {
		return overdueMillis;
	}

	/**
	 * The error that a transaction's result stands for, null if it ended normally: the class of a thrown
	 * exception, or an HTTP error status.
	 */
	public String getUsedError(Object reply) {
		if (reply instanceof Throwable) {
			return reply.getClass().getName();
		}
		return reply == null ? null : "HTTP status " + reply;
	}

	public boolean isSplitTree() {
		return splitTree;
	}

	public boolean isLoggedWarningAsError() {
		return loggedWarningAsError;
	}

	public boolean isLoggedErrorAsError() {
		return loggedErrorAsError;
	}

	/**
	 * Whether the pages that the transaction serves report their load time (end-user monitoring): all do.
	 */
	public boolean isEndUserSampling(NodeInfo info) {
		return true;
	}
}
