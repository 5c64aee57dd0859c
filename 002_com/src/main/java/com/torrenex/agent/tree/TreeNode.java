package com.torrenex.agent.tree;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a tree whose children are found by their own equality: a child is its own key in the
 * children map, so a template node that equals an existing child finds it.
 */
public abstract class TreeNode<N extends TreeNode<N>> implements Comparable<N>, Transferable, Serializable {

	/**
	 * Visits a node before and after its children; returning false from preVisit skips the
	 * children, postVisit is called in any case.
	 */
	public interface Visitor<N extends TreeNode, E extends Exception> {
		boolean preVisit(N node) throws E;

		void postVisit(N node) throws E;
	}

	private N parent;

	protected Map<N, N> children;

	public TreeNode() {
	}

	public TreeNode(N parent) {
		this.parent = parent;
	}

	/**
	 * Creates a child of this node with the identity of the template; a null template gives an
	 * empty child, which read then fills.
	 */
	protected abstract N createChildInt(N template);

	public N getParent() {
		return parent;
	}

	public void setParent(N parent) {
		this.parent = parent;
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public Collection<N> children() {
		return children == null ? Collections.<N>emptySet() : children.keySet();
	}

	public void add(N child) {
		if (children == null) {
			children = new HashMap<N, N>();
		}
		child.setParent(self());
		children.put(child, child);
	}

	/**
	 * Returns the child that equals the key, or a new child made from it.
	 */
	public N getOrCreateChild(N key) {
		N child = children == null ? null : children.get(key);
		if (child == null) {
			child = createChildInt(key);
			add(child);
		}
		return child;
	}

	public void visit(Visitor<? super N, ?> visitor) {
		visit(false, visitor);
	}

	/**
	 * Visits this node and its subtree, the children in their natural order if sorted. An exception of
	 * the visitor ends the visit and is thrown on unchecked.
	 */
	public void visit(boolean sorted, Visitor<? super N, ?> visitor) {
		try {
			visitNode(sorted, visitor);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private <E extends Exception> void visitNode(boolean sorted, Visitor<? super N, E> visitor) throws E {
		if (visitor.preVisit(self())) {
			List<N> list = new ArrayList<N>(children());
			if (sorted) {
				Collections.sort(list);
			}
			for (TreeNode<N> child : list) {
				child.visitNode(sorted, visitor);
			}
		}
		visitor.postVisit(self());
	}

	@SuppressWarnings("unchecked")
	private N self() {
		return (N) this;
	}

	/**
	 * Reads the children written by write; a subclass reads its own fields first and then calls this.
	 */
	@Override
	public void read(SerializationContext context, DataInputStream in) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			N child = createChildInt(null);
			child.read(context, in);
			add(child);
		}
	}

	@Override
	public void write(SerializationContext context, DataOutputStream out) throws IOException {
		out.writeInt(getChildCount());
		for (N child : children()) {
			child.write(context, out);
		}
	}

	@Override
	public boolean isAvailable(SerializationContext context) {
		return true;
	}
}
