/*
 * Adds a count to a node, written as a single int by writeData. accumulate sums the counts of
 * other CounterNodes directly; for any other node it adds that node's call count only when the
 * node has positive wait time.
 */
package com.torrenex.agent.base.calltree;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * {@link MetricsNode} with count event statistics.
 */
public class CounterNode extends MetricsNodeFactory {

	private int count;

	CounterNode(MetricsNode node) {
		super(node);
	}
	@Override
	protected void writeData(DataOutputStream dos) throws IOException {
		dos.writeInt(count);
	}
	@Override
	public void accumulate(MetricsNode n) {
		super.accumulate(n);
		if (n instanceof CounterNode) {
			count += ((CounterNode)n).count;
		} else {
			if (n.getTimeOfKind(MetricsNode.KIND_WAIT) > 0) {
				count += n.getCount();
			}
		}
	}

}
