/*
 * Extends origin matching with a path. filter records the info-bearing ancestors of the chosen
 * tree node. collect then adds only nodes lying exactly that many levels below a matching REMOTE
 * node, where every level matches its element. A level matches by name and transaction type, and
 * by policy type unless anyPolicy is set. Matches go through addTree, which subclasses override to
 * choose the figures counted.
 */
package com.torrenex.transactions.cursor;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.remote.site.CallSite;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.data.transactions.TransactionTree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class ParentPathCursor extends OriginCursor {

	public static class PathElement {

		final String name;
		final String policyType;
		final TransactionType transactionType;

		public PathElement(String name, String policyType, TransactionType transactionType) {
			super();
			this.name = name;
			this.policyType = policyType;
			this.transactionType = transactionType;
		}

		public String toString() {
			return name + ": " + policyType;
		}
	}

	private final boolean anyPolicy;

	private List<PathElement> pathElements = new ArrayList<PathElement>();

	public ParentPathCursor(boolean anyPolicy) {
		this.anyPolicy = anyPolicy;
	}

	public AggregateCursor filter(TransactionTree tree, BaseTransactionCursor cursor) {
		super.filter(tree, cursor);
		// Index 0 of the recorded path is the tree's direct parent, and the last index is its
		// topmost ancestor with info.
		collectPath(tree, true);
		return this;
	}

	// records the ancestors that carry info and returns the node above the topmost of them
	protected TransactionTree collectPath(TransactionTree node, boolean includeFirstPolicyType) {
		// Example: node N has info-bearing parents P1 and P2 above it, and P2's parent R has no
		// info. P1 is added, then P2, and R is returned. With includeFirstPolicyType true, P2 gets
		// a null policy type, which collect treats as any policy.
		boolean hasParent = node.getParent() != null && node.getParent().getInfo() != null;
		while (hasParent) {
			node = node.getParent();
			hasParent = node.getParent() != null && node.getParent().getInfo() != null;
			pathElements.add(new PathElement(node.getInfo(), !hasParent && includeFirstPolicyType ? null : node.getPolicyTypeString(), node.getTransactionType()));
		}
		// If the walk reached a root, the root itself is returned.
		if (node.getParent() != null) {
			return node.getParent();
		} else {
			return node;
		}
	}

	public void collect(final OriginNamer namer, final TransactionTree tree) {
		tree.visit(new TreeNode.Visitor() {
			Deque<Boolean> matches = new ArrayDeque<Boolean>();
			CallSite matchedSite;

			public boolean enter(TransactionTree node) throws Exception {
				if (matchedSite == null) {
					if (node.getTransactionType() == TransactionType.REMOTE) {
						CallSite callSite = TransactionTree.getCallSite(node.getName());
						if (callSite != null && origin.equals(namer.nameOf(callSite))) {
							matchedSite = callSite;
						}
					}
					// With an empty path the matched remote node itself is added at once.
					if (pathElements.isEmpty() && matchedSite != null) {
						addTree(matchedSite, node);
					}
				} else {
					// A node can match only if its parent matched. The element at index i is
					// compared with the node i+1 levels below the remote node, and deeper levels
					// never match. Example with path [A, B]: A pushes true, then B below it pushes
					// true at depth 2 and is added.
					boolean match = matches.isEmpty() || matches.peek();
					if (match) {
						if (matches.size() < pathElements.size()) {
							PathElement e = pathElements.get(matches.size());
							match = node.getName().equals(e.name) && node.getTransactionType() == e.transactionType && (anyPolicy || e.policyType == null || node.getPolicyTypeString().equals(e.policyType));
						} else {
							match = false;
						}
					}
					matches.push(match);
					if (match && matches.size() == pathElements.size()) {
						addTree(matchedSite, node);
					}
				}
				return true;
			}

			public void leave(TransactionTree node) throws Exception {
				// No pushed flag means the node being left is the matched remote node or one above
				// any match, so the search for a site starts over.
				if (!matches.isEmpty()) {
					matches.pop();
				} else {
					matchedSite = null;
				}
			}

			@Override
			public void postVisit(TreeNode node) throws Exception {
				leave((TransactionTree) node);
			}

			@Override
			public boolean preVisit(TreeNode node) throws Exception {
				return enter(((TransactionTree) node));
			}
		});
	}

	public boolean isActive() {
		return anyPolicy;
	}

	protected void addTree(CallSite callSite, TransactionTree node) {
		// Counts inherent time rather than total time.
		addStats(callSite, node.getCount(), node.getInherentTime());
	}
}
