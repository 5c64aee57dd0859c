/*
 * Merges two collections of sibling tree nodes, matching entries by description and then type
 * code. merge either builds fresh copies of every added node, when there is no accumulated
 * collection, or adds each node into its matching entry, creating an empty one when absent.
 * mergeExisting only subtracts from entries already present and ignores unmatched nodes. Both
 * index the accumulated nodes in a TreeMap ordered by NodeComparator, so results come back sorted,
 * and a later duplicate in acc replaces an earlier one.
 */
package com.torrenex.agent.base.calltree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tree node merger.
 */
public class NodeMerger {

	public static <T extends TreeNode> List<T> merge(Collection<? extends T> acc, Collection<? extends T> add) {
		// Example: with acc null and add holding nodes A and B, two new nodes are returned, each
		// created empty and then given its source's metrics through add2, so the results are
		// distinct from the inputs.
		if (acc == null) {
			List<T> out = new ArrayList<>(add.size());
			for (TreeNode n : add) {
				TreeNode c = n.createEmpty();
				c.add2(n);
				out.add((T) c);
			}
			return out;
		} else {
			TreeMap<T, T> index = indexByIdentity(acc);
			for (T n : add) {
				// The stored values are the acc instances themselves, so the caller's accumulated
				// nodes are updated in place.
				getOrCreate(index, n).add2(n);
			}
			return new ArrayList<>(index.values());
		}
	}

	public static <T extends TreeNode> List<T> mergeExisting(Collection<? extends T> acc, Collection<? extends T> add) {
		// A null acc yields null, leaving ParentNode.subtract with no children.
		if (acc == null)
			return null;
		TreeMap<T, T> index = indexByIdentity(acc);
		for (T n : add) {
			TreeNode entry = index.get(n);
			if (entry != null) {
				entry.subtract(n);
			}
		}
		return new ArrayList<>(index.values());
	}

	private static <T extends TreeNode> T getOrCreate(Map<T, T> index, T n) {
		TreeNode c = index.get(n);
		if (c == null) {
			c = n.createEmpty();
			index.put((T) c, (T) c);
		}
		return (T) c;
	}

	private static <T extends TreeNode> TreeMap<T, T> indexByIdentity(Collection<? extends T> nodes) {
		TreeMap<T, T> index = new TreeMap<>(new NodeComparator());
		for (TreeNode n : nodes) {
			index.put((T) n, (T) n);
		}
		return index;
	}

	private static class NodeComparator implements Comparator {
		public int compareNodes(MetricsNode arg0, MetricsNode arg1) {
			int r;
			// Null descriptions sort before non-null ones, and two nulls compare equal and fall
			// through to the type-code comparison.
			if (arg0.getDescription() == null) {
				r = arg1.getDescription() != null ? -1 : 0;
			} else if (arg1.getDescription() == null) {
				r = 1;
			} else {
				r = arg0.getDescription().compareTo(arg1.getDescription());
			}
			if (r != 0)
				return r;
			return Integer.compare(arg0.getTypeCode(), arg1.getTypeCode());
		}
		@Override
		public int compare(Object o1, Object o2) {
			return compareNodes((MetricsNode) o1, (MetricsNode) o2);
		}
	}
}
