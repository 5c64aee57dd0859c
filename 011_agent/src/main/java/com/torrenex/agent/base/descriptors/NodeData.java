package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.event.SecondaryEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The call tree and timestamp of the current node of a thread, with the child nodes and events
 * collected under it.
 */
public class NodeData {

	private final int treeId;
	private final long timestamp;
	private List<MetricsNode> children;
	private List<SecondaryEvent> sources;

	public NodeData(int treeId, long timestamp) {
		this.treeId = treeId;
		this.timestamp = timestamp;
	}

	public int getTreeId() {
		return treeId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public synchronized void addChild(MetricsNode node) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(node);
	}

	public synchronized void addSource(SecondaryEvent event) {
		if (sources == null) {
			sources = new ArrayList<>();
		}
		sources.add(event);
	}

	/**
	 * Null while nothing was added.
	 */
	public List<MetricsNode> getChildren() {
		return children;
	}

	public List<SecondaryEvent> getSources() {
		return sources;
	}
}
