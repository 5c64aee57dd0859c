/*
 * Sums call counts and times per call site for one origin. filter copies a cursor's state and
 * takes the origin from a tree node's info. collect then walks a tree and adds every REMOTE node
 * whose call site the namer names as that origin. Stats accumulate in the map created at
 * construction, and the mode stays MISSING.
 */
package com.torrenex.transactions.cursor;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.remote.site.CallSite;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.data.transactions.TransactionTree;

import java.util.HashMap;

public class OriginCursor extends AggregateCursor {

	public static interface OriginNamer {
		public String nameOf(CallSite site);
	}

	protected String origin;

	public OriginCursor() {
		super(ViewMode.MISSING);
		callSiteStats = new HashMap<CallSite, CallSiteStats>();
	}

	public FilterType getFilterType() {
		return FilterType.ORIGIN;
	}

	public AggregateCursor filter(TransactionTree tree, BaseTransactionCursor cursor) {
		copyFrom(cursor);
		origin = tree.getInfo();
		return this;
	}

	/**
	 * origin must already be set, by filter or a subclass constructor. enter always returns true,
	 * so nested REMOTE nodes are counted too.
	 */
	public void collect(final OriginNamer namer, final TransactionTree tree) {
		tree.visit(new TreeNode.Visitor() {

			public boolean enter(TransactionTree node) throws Exception {
				if (node.getTransactionType() == TransactionType.REMOTE) {
					CallSite callSite = TransactionTree.getCallSite(node.getName());
					if (callSite != null && origin.equals(namer.nameOf(callSite))) {
						addStats(callSite, node.getCount(), node.getTime());
					}
				}
				return true;
			}

			public void leave(TransactionTree node) throws Exception {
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

	/**
	 * Creates a call site's stats on first use, then adds to them.
	 */
	protected void addStats(CallSite callSite, long count, long time) {
		CallSiteStats stats = callSiteStats.get(callSite);
		if (stats == null) {
			stats = new CallSiteStats(callSite);
			callSiteStats.put(callSite, stats);
		}
		stats.add(count, time);
	}

	public boolean isActive() {
		return true;
	}
}
