package com.torrenex.data.transactions;

/**
 * The intervals over which transaction data is stored, each with one table per data type; they come with
 * the transaction data, none so far.
 */
public enum TransactionDataInterval {
	;

	public String getTableName(TransactionDataType type) {
		return type.name().toLowerCase() + "_" + name().toLowerCase();
	}
}
