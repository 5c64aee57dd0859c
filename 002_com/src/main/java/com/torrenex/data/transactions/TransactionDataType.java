package com.torrenex.data.transactions;

/**
 * The kinds of transaction data that are stored.
 */
public enum TransactionDataType {
	TRANSACTION, END_USER;

	/**
	 * The data whose newest granule places a latest cursor: the transactions, which every monitored VM
	 * sends.
	 */
	public TransactionDataType getCurrentCheckType() {
		return TRANSACTION;
	}

	/**
	 * Whether nodes without calls are dropped from the trees.
	 */
	public boolean isRemoveEmpty() {
		return this == TRANSACTION;
	}
}
