package com.torrenex.agent.config.transactions;

/**
 * The definition of the transactions that an annotation in the monitored code defines; its group is known
 * only at run time, from the annotation.
 */
public class DevOpsAnnotatedTransactionDef extends TransactionDef {

	public DevOpsAnnotatedTransactionDef(Naming naming) {
		super(TransactionType.DEVOPS, naming, null);
	}
}
