package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.events.buffer.RecordStore;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An aggregate that starts as a copy of a node of any class and accumulates further nodes of the
 * same payload. {@link #create} picks the class: exported probes count their events with a
 * {@link CounterNode}.
 */
public class MetricsNodeFactory extends MetricsNode {

	private final int typeCode;
	private final long[] extraTimes = new long[4];
	private boolean hidden;

	protected MetricsNodeFactory(MetricsNode node) {
		super(node.getPayload());
		typeCode = node.getTypeCode();
		count = 0;
		treeId = node.getTreeId();
		timestamp = node.getTimestamp();
		startTime = node.getStartTime();
		if (node.isSynthetic()) {
			removeSelfTime();
		}
		accumulate(node);
	}

	public static MetricsNode create(MetricsNode node, boolean hidden, boolean exported) {
		MetricsNodeFactory copy = exported ? new CounterNode(node) : new MetricsNodeFactory(node);
		copy.hidden = hidden;
		return copy;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public int getTypeCode() {
		return typeCode;
	}

	@Override
	public long getTimeOfKind(int kind) {
		return kind >= 10 && kind <= 13 ? extraTimes[kind - 10] : super.getTimeOfKind(kind);
	}

	@Override
	public void accumulate(MetricsNode n) {
		super.accumulate(n);
		for (int i = 0; i < 4; i++) {
			extraTimes[i] += n.getTimeOfKind(10 + i);
		}
	}

	/**
	 * The data a subclass adds after the tree.
	 */
	protected void writeData(DataOutputStream dos) throws IOException {
	}

	@Override
	public void writeTree(DataOutputStream out, int type, RecordStore processedSet) throws IOException {
		super.writeTree(out, type, processedSet);
		writeData(out);
	}
}
