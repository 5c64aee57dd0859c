package com.torrenex.agent.transaction;

/**
 * Sorts the calls of a transaction by how their policy judged them.
 */
public class TransactionClassifier {

	public enum Classification {
		NORMAL, SLOW, VERY_SLOW, ERROR
	}
}
