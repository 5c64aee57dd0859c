package com.torrenex.agent.base.probe;

/**
 * Reordering the constants changes ordinal() and the order values() returns.
 */
public enum ModelOperation {

	/**
	 * Chat completion call.
	 */
	CHAT,

	/**
	 * Embedding call.
	 */
	EMBEDDING,
}
