package com.torrenex.agent.tree;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Prints a tree as a visitor, a node a line, each level indented by two more spaces, with the
 * additional lines of a node below it.
 */
public abstract class TreePrinter implements TreeNode.Visitor<TreeNode, IOException> {

	private final Appendable appendable;
	private int depth;

	public TreePrinter(Appendable appendable) {
		this.appendable = appendable;
	}

	protected abstract void appendInfo(Appendable appendable, TreeNode node) throws IOException;

	/**
	 * None by default.
	 */
	protected List getAdditionalLines(TreeNode node) {
		return Collections.emptyList();
	}

	@Override
	public boolean preVisit(TreeNode node) throws IOException {
		indent(depth);
		appendInfo(appendable, node);
		appendable.append('\n');
		for (Object line : getAdditionalLines(node)) {
			indent(depth + 1);
			appendable.append(String.valueOf(line)).append('\n');
		}
		depth++;
		return true;
	}

	@Override
	public void postVisit(TreeNode node) throws IOException {
		depth--;
	}

	private void indent(int level) throws IOException {
		for (int i = 0; i < level; i++) {
			appendable.append("  ");
		}
	}
}
