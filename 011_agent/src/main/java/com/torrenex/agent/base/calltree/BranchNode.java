/*
 * Keeps a call-tree node's children in a map whose keys are also its values. Adding a node equal
 * to an existing child folds its metrics into that child through accumulate instead of storing a
 * second copy. The constructor either hands the node to ProbeRegistry.exitSite when no NodeData is
 * given, or seeds children and source events from that data. write emits the base data and, only
 * for forwarded output, the children in ParentNode's flag-prefixed framing.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.descriptors.NodeData;
import com.torrenex.agent.base.event.SecondaryEvent;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.ProbeEntry;
import com.torrenex.agent.base.probe2.ProbeRegistry;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree node holding child nodes and the events it was built from.
 */
public class BranchNode extends MetricsNode {
	
	private List<SecondaryEvent> sources;
	/**
	 * Each child is stored as both key and value so that an equal incoming node can look up the
	 * stored instance and merge into it.
	 */
	private Map<MetricsNode, MetricsNode> children;
	
	protected BranchNode(ProbeContext pcb, String className, NodeData nd) {
		super(pcb, className);
		// Without NodeData there is nothing to seed from, so the node is passed to
		// ProbeRegistry.exitSite instead.
		if (nd == null) {
			ProbeRegistry.exitSite(pcb, this);
		} else {
			addChildren(nd.getChildren());
			addSources(nd.getSources());
		}
	}


	@Override
	public void write(DataOutput dos, boolean forwarded) throws IOException {
		super.write(dos, forwarded);
		if (forwarded)
			ParentNode.writeChildren(getChildren(), dos);
	}
	
	@Override
	public int getTypeId() {
		return 2;
	}

	@Override
	public Collection<MetricsNode> getChildren() {
		// Returns null, not an empty set, until a child is added; ParentNode.writeChildren treats
		// null as having no children.
		return children == null ? null : children.keySet();
	}

	public List<SecondaryEvent> getSources() {
		return sources;
	}

	public void clearSources() {
		this.sources = null;
	}

	public void addChild(MetricsNode node) {
		// Root nodes are never attached as children.
		if (node.isRoot())
			return;
		if (children == null)
			children = new HashMap<>(5);
		// A match depends on the child's equals and hashCode; when one is found, the incoming
		// node's metrics are accumulated into the stored child and the incoming instance is not
		// kept.
		MetricsNode e = children.get(node);
		if (e == null) {
			children.put(node, node);
		} else {
			e.accumulate(node);
		}
	}

	public void addSource(SecondaryEvent e) {
		// Events reporting isIgnored are not stored.
		if (e.isIgnored())
			return;
		if (sources == null)
			sources = new ArrayList<>(5);
		sources.add(e);
	}

	public void addSources(Collection<SecondaryEvent> add) {
		if (add != null) {
			if (sources == null) {
				// The first batch is copied into a new list, so later additions do not modify the
				// caller's collection.
				sources = new ArrayList<>(add);
			} else {
				sources.addAll(add);
			}
		}
	}

	public void addChildren(Collection<? extends MetricsNode> nodes) {
		if (nodes != null) {
			synchronized (this) {
				for (MetricsNode n : nodes) {
					addChild(n);
				}
			}
		}
	}

	@Override
	public void collectPayloads(Map<String, ProbeEntry> col) {
		super.collectPayloads(col);
		if (children != null) {
			synchronized (this) {
				for (MetricsNode c : children.keySet()) {
					c.collectPayloads(col);
				}
			}
		}
	}

	@Override
	public Object clone() {
		BranchNode c = (BranchNode) super.clone();
		// The copy gets its own map holding clones of each child, so changes to the copy's
		// children do not reach this node's children.
		if (children != null) {
			c.children = new HashMap<>(children.size());
			for (MetricsNode n : children.keySet()) {
				n = (MetricsNode) n.clone();
				c.children.put(n, n);
			}
		}
		return c;
	}


}
