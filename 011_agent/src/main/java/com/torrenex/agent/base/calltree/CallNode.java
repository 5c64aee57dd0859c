/*
 * Builds standalone copies of metrics nodes whose identity is the payload's string form plus the
 * source node's type code. create picks the copy class from the source's type id: 3 gives
 * SimpleCallNode, 4 TimedCallNode, and anything else CallNode. The three classes share the same
 * equals and hashCode shape, but equals only matches instances of the same class. Nodes with equal
 * payload and type code from different classes therefore stay distinct in hash-keyed maps such as
 * BranchNode's children.
 */
package com.torrenex.agent.base.calltree;

/**
 * Call tree node identified by its payload and type code.
 */
public class CallNode extends MetricsNode {
	
	protected int key;

	protected static class SimpleCallNode extends ExtendedMetricsNode {
		protected int key;

		public SimpleCallNode(MetricsNode n) {
			super(n.getPayload());
			accumulate(n);
			key = n.getTypeCode();
			count = n.getCount();
		}

		@Override
		public int getTypeCode() {
			return key;
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SimpleCallNode))
				return false;
			MetricsNode n = (MetricsNode) o;
			if (!payloadEquals(n))
				return false;
			return getTypeCode() == n.getTypeCode();
		}
		@Override
		public int hashCode() {
			return 29 * (payload != null && payload.toString() != null ? payload.toString().hashCode() : 0) + getTypeCode();
		}


	}
	protected static class TimedCallNode extends SampledMetricsNode {
		protected int key;

		public TimedCallNode(MetricsNode n) {
			super(n.getPayload());
			accumulate(n);
			key = n.getTypeCode();
			count = n.getCount();
		}

		@Override
		public int getTypeCode() {
			return key;
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof TimedCallNode))
				return false;
			MetricsNode n = (MetricsNode) o;
			if (!payloadEquals(n))
				return false;
			return getTypeCode() == n.getTypeCode();
		}
		@Override
		public int hashCode() {
			return 29 * (payload != null && payload.toString() != null ? payload.toString().hashCode() : 0) + getTypeCode();
		}


	}

	protected CallNode(MetricsNode n) {
		super(n.getPayload());
		// count is assigned after accumulate, so the copy ends up with the source's count
		// regardless of what accumulate added.
		accumulate(n);
		key = n.getTypeCode();
		count = n.getCount();
	}
	
	@Override
	public int getTypeCode() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CallNode))
			return false;
		MetricsNode n = (MetricsNode) o;
		if (!payloadEquals(n))
			return false;
		return getTypeCode() == n.getTypeCode();
	}
	@Override
	public int hashCode() {
		// Example: a payload text hashing to 7 and type code 2 give 29*7+2 = 205; a null payload
		// counts as 0, so the hash is just the type code.
		return 29 * (payload != null && payload.toString() != null ? payload.toString().hashCode() : 0) + getTypeCode();
	}

	public static MetricsNode create(MetricsNode n) {
		// Dispatch is on getTypeId, the node-class id (3 for MetricNode, 4 for
		// ExtendedMetricNode), not on getTypeCode, which becomes the copy's key.
		switch (n.getTypeId()) {
		case 3:
			return new SimpleCallNode(n);
		case 4:
			return new TimedCallNode(n);
		default:
			return new CallNode(n);
		}
	}

}
