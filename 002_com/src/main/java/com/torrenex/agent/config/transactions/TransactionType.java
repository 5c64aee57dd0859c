package com.torrenex.agent.config.transactions;

/**
 * The kind of a transaction tree node. The remote kinds stand for calls that came in from another VM:
 * REMOTE is named by its call site, REMOTE_VM by the calling VM and REMOTE_GROUP by a group of them.
 */
public enum TransactionType {
	WEB, POJO, VM, CALL_WITHOUT_TRANSACTION, REMOTE, REMOTE_VM, REMOTE_GROUP;

	public boolean isRemote() {
		return this == REMOTE || this == REMOTE_VM || this == REMOTE_GROUP;
	}

	public static boolean isRemote(TransactionType type) {
		return type != null && type.isRemote();
	}
}
