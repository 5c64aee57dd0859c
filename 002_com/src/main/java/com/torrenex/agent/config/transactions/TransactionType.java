package com.torrenex.agent.config.transactions;

/**
 * The kind of a transaction tree node. The remote kinds stand for calls that came in from another VM:
 * REMOTE is named by its call site, REMOTE_VM by the calling VM and REMOTE_GROUP by a group of them.
 * DEVOPS transactions are those that annotations in the monitored code define.
 */
public enum TransactionType {
	WEB, POJO, VM, CALL_WITHOUT_TRANSACTION, REMOTE, REMOTE_VM, REMOTE_GROUP, DEVOPS;

	public boolean isRemote() {
		return this == REMOTE || this == REMOTE_VM || this == REMOTE_GROUP;
	}

	public static boolean isRemote(TransactionType type) {
		return type != null && type.isRemote();
	}

	/**
	 * The number that the agent keeps for the type.
	 */
	public int getId() {
		return ordinal();
	}

	public static TransactionType getById(int id) {
		return values()[id];
	}

	/**
	 * Put before a transaction's name in the method names that the native sampling gives transactions, so
	 * that equal names of different types stay apart.
	 */
	public String getNativePrefix() {
		return name().toLowerCase() + ":";
	}
}
