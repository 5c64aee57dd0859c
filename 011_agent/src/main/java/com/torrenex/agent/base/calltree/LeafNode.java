/*
 * Leaf node with no metrics of its own beyond TreeNode. It is compared by payload and type code,
 * but only against other LeafNodes, so it never equals a MetricNode with the same payload and
 * code.
 */
package com.torrenex.agent.base.calltree;

/**
 * Leaf tree node.
 */
public class LeafNode extends TreeNode {

	public LeafNode() {
	}
	
	protected LeafNode(int typeCode, Object payload) {
		super(typeCode, payload);
	}

	@Override
	public void accumulate(MetricsNode n) {
		super.accumulate(n);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LeafNode))
			return false;
		MetricsNode n = (MetricsNode) o;
		if (!payloadEquals(n))
			return false;
		return getTypeCode() == n.getTypeCode();
	}

	@Override
	public TreeNode createEmpty() {
		return new LeafNode(key, getPayload());
	}
	@Override
	public int hashCode() {
		return 29 * (payload != null && payload.toString() != null ? payload.toString().hashCode() : 0) + getTypeCode();
	}
}
