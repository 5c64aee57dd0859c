package com.torrenex.agent.callee;

import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.sampling.ThreadTracker;

/**
 * The handler of a configured transaction definition of plain methods: its transactions are named by the
 * class and method and judged by the definition's policy.
 */
public class PojoHandler extends Handler {

	private final TransactionDef definition;

	public PojoHandler(TransactionDef definition) {
		this.definition = definition;
	}

	@Override
	protected boolean isStaticName() {
		return true;
	}

	@Override
	public String calculateStaticTransactionName(String fromName, String fullMethodName) {
		return fullMethodName;
	}

	@Override
	protected void start(ThreadTracker tracker, String name, String fullMethodName) {
		tracker.startTransactionDefault(name, definition.getTransactionType(), true, definition.findPolicyDef(name), definition);
	}
}
