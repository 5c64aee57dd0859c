package com.torrenex.agent.config.transactions;

/**
 * How a transaction ended, as its policy judged it.
 */
public enum PolicyEventType {
	NORMAL, SLOW, VERY_SLOW, ERROR, OVERDUE
}
