package com.torrenex.data.transactions;

/**
 * The kinds of transaction data that are stored.
 */
public enum TransactionDataType {
	TRANSACTION, END_USER
}
