package com.torrenex.agent.config.transactions;

/**
 * A transaction definition for incoming RMI calls, matched by the name of the remote class.
 */
public class RmiTransactionDef extends MethodInterceptionTransactionDef {

	public RmiTransactionDef(Naming naming, String group, String wildcard, boolean discard, boolean namingActive,
			boolean policyActive) {
		super(TransactionType.RMI, naming, group, wildcard, discard, namingActive, policyActive);
	}
}
