/*
 * Holds up to limit call nodes. Once the buffer is full, each new node overwrites an earlier slot,
 * and the evicted node is folded into an overflow node stored past index limit, one per type code.
 * add drives eviction and also drops the evicted node from the caller's map; merge finds or
 * creates the matching overflow node.
 */
package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.calltree.MetricsNode;

import java.util.Map;

public class CallNodeBuffer {
	public MetricsNode[] nodes = new MetricsNode[5];

	public int count;

	public int limit;

	public CallNodeBuffer(int limit) {
		this.limit = limit;
	}

	public CallNodeBuffer(MetricsNode firstNode, int limit, Map nodeMap) {
		this(limit);
		add(firstNode, nodeMap);
	}

	public void add(MetricsNode node, Map nodeMap) {
		MetricsNode removedNode = null;
		// Slots are overwritten from the top down: with limit 3, counts 3, 4 and 5 replace slots
		// 2, 1 and 0, then count 6 replaces slot 2 again.
		if (count >= limit) {
			// circular buffer
			int removeIdx = limit - 1 - count % limit;
			removedNode = nodes[removeIdx];
			nodes[removeIdx] = node;
			if (nodeMap != null) {
				nodeMap.remove(removedNode);
			}
			merge(removedNode);
		} else {
			if (nodes.length < count + 1) {
				// Growth is capped at limit + 2 so the array keeps room for two overflow nodes; an
				// unbounded limit simply doubles.
				grow(limit == Integer.MAX_VALUE ? nodes.length * 2 : Math.min(nodes.length * 2, limit + 2));
			}
			nodes[count] = node;
		}
		count++;
	}

	private void grow(int newSize) {
		MetricsNode[] newNodes = new MetricsNode[newSize];
		System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
		nodes = newNodes;
	}

	public void merge(MetricsNode node) {
		MetricsNode mergeNode = null;
		if (nodes.length < limit + 2) {
			grow(limit + 2);
		}
		// Reuses an overflow node with the same type code, or else takes the first empty slot;
		// when every slot holds another type, the array grows by one.
		for (int i = limit; i < nodes.length && mergeNode == null; i++) {
			MetricsNode n = nodes[i];
			if (n == null) {
				mergeNode = new OverflowNode(node.getTypeCode());
				mergeNode.setTreeId(node.getTreeId());
				nodes[i] = mergeNode;
			} else if (n.getTypeCode() == node.getTypeCode()) {
				mergeNode = n;
			}
		}
		if (mergeNode == null) {
			grow(nodes.length + 1);
			mergeNode = new OverflowNode(node.getTypeCode());
			mergeNode.setTreeId(node.getTreeId());
			nodes[nodes.length - 1] = mergeNode;
		}
		mergeNode.accumulate(node);
	}

	private static class OverflowNode extends MetricsNode {

		private int id;
		
		public OverflowNode(int id) {
			super(ProbeRegistry.getDescriptor((Object) "[Earlier calls]"));
			this.id = id;
			count = 0;
		}

		@Override
		public int getTypeCode() {
			return id;
		}
	}
}
