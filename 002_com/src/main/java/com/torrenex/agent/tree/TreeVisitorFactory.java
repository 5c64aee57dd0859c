package com.torrenex.agent.tree;

/**
 * Makes the visitors that move a finished transaction's node into the node of its final policy.
 */
public class TreeVisitorFactory {

	public TreeConsumer create(CallTree target) {
		return new TreeConsumer(target);
	}
}
