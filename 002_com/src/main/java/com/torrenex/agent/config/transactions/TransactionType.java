package com.torrenex.agent.config.transactions;

/**
 * The kind of a transaction tree node. The remote kinds stand for calls that came in from another VM:
 * REMOTE is named by its call site, REMOTE_VM by the calling VM and REMOTE_GROUP by a group of them.
 * DEVOPS transactions are those that annotations in the monitored code define. RMI transactions are
 * incoming RMI calls; ASYNC_PAYLOAD_ROOT is the node under which the agent puts the payloads that ended
 * outside the transaction that started them.
 */
public enum TransactionType {
	WEB, POJO, VM, CALL_WITHOUT_TRANSACTION, REMOTE, REMOTE_VM, REMOTE_GROUP, DEVOPS, RMI, ASYNC_PAYLOAD_ROOT;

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

	/**
	 * The name of the node that stands for transactions of this type as a whole.
	 */
	public String getTransactionName() {
		return this == ASYNC_PAYLOAD_ROOT ? "Asynchronous payloads" : name();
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
