package com.torrenex.agent.tree;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Moves a visited tree into a target tree: the data of each node go to the target's equal node, created if
 * needed, and the visited node is emptied, so that its data count once. Nodes that hold nothing, such as
 * those that running transactions leave behind, are not carried over.
 */
public class TreeConsumer implements TreeNode.Visitor<CallTree, RuntimeException> {

	/** Stands for a skipped node on the stack of targets. */
	private static final CallTree SKIPPED = new CallTree();

	private final CallTree target;
	private final Deque<CallTree> targets = new ArrayDeque<CallTree>();
	private CallTree start;

	public TreeConsumer(CallTree target) {
		this.target = target;
	}

	/**
	 * The node that the next visit starts with goes to the target itself.
	 */
	public void start(CallTree root) {
		start = root;
	}

	@Override
	public boolean preVisit(CallTree node) {
		boolean root = node == start || targets.isEmpty();
		if (!root && (targets.peek() == SKIPPED || node.isEmpty())) {
			targets.push(SKIPPED);
			return false;
		}
		CallTree into = root ? target : targets.peek().getOrCreateChild(node);
		into.takeData(node);
		targets.push(into);
		return true;
	}

	@Override
	public void postVisit(CallTree node) {
		if (targets.pop() != SKIPPED) {
			node.clearChildren();
		}
	}

	public CallTree getTarget() {
		return target;
	}
}
