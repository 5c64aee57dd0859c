/*
 * Leaf node that adds four long timings, addressed as kinds 10 to 13, on top of the TreeNode data;
 * every other kind is delegated to TreeNode. Each arithmetic operation first lets the superclass
 * update its own fields, then applies the same operation to the four extra values, read from the
 * other node through getTimeOfKind. write and read append and consume these longs after the base
 * record in the fixed order 10, 11, 12, 13, so the two must stay in step. getTypeId reports 4, the
 * id TreeNode.create maps back to this class.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.probe2.AdditionalDataPool;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Leaf tree node containing metrics data.
 *
 */
public class ExtendedMetricNode extends TreeNode {


	private long totalTime;
	private long selfTime;
	private long waitTime2;
	private long blockTime2;

	public ExtendedMetricNode() {
		super();
	}

	private ExtendedMetricNode(int typeCode, Object payload) {
		super(typeCode, payload);
	}
	@Override
	public TreeNode createEmpty() {
		// Gives a node with zeroed timings and the same key and payload, which NodeMerger uses as
		// the accumulator for a merged entry.
		return new ExtendedMetricNode(key, getPayload());
	}

	@Override
	public int getTypeId() {
		return 4;
	}
	
	@Override
	public void setKindWithExtra(int kind, long value, int calls) {
		setTimeOfKind(kind, value);
	}
	
	@Override
	public long getTimeOfKind(int kind) {
		switch (kind) {
		case 10:
			return totalTime;
		case 11:
			return selfTime;
		case 12:
			return waitTime2;
		case 13:
			return blockTime2;
		default:
			return super.getTimeOfKind(kind);
		}
	}
	@Override
	public void setTimeOfKind(int kind, long value) {
		switch (kind) {
		case 10:
			totalTime = value;
			break;
		case 11:
			selfTime = value;
			break;
		case 12:
			waitTime2 = value;
			break;
		case 13:
			blockTime2 = value;
			break;
		default:
			super.setTimeOfKind(kind, value);
		}
	}
	@Override
	public void subtractNode(MetricsNode add) {
		super.subtractNode(add);
		totalTime -= add.getTimeOfKind(10);
		selfTime -= add.getTimeOfKind(11);
		waitTime2 -= add.getTimeOfKind(12);
		blockTime2 -= add.getTimeOfKind(13);
	}
	@Override
	public void addScaled(MetricsNode add, double scale) {
		super.addScaled(add, scale);
		// Each product is truncated toward zero by the cast; for example, 7 scaled by 0.5 adds 3.
		totalTime += (long) (add.getTimeOfKind(10) * scale);
		selfTime += (long) (add.getTimeOfKind(11) * scale);
		waitTime2 += (long) (add.getTimeOfKind(12) * scale);
		blockTime2 += (long) (add.getTimeOfKind(13) * scale);
	}

	@Override
	public void write(DataOutput dos, boolean forwarded) throws IOException {
		super.write(dos, forwarded);
		dos.writeLong(totalTime);
		dos.writeLong(selfTime);
		dos.writeLong(waitTime2);
		dos.writeLong(blockTime2);
	}

	@Override
	public void scale(double factor) {
		super.scale(factor);
		// The compound assignment casts the double result back to long, truncating it: 5 scaled by
		// 0.3 leaves 1.
		totalTime *= factor;
		selfTime *= factor;
		waitTime2 *= factor;
		blockTime2 *= factor;
	}

	@Override
	public void accumulate(MetricsNode n) {
		super.accumulate(n);
		totalTime += n.getTimeOfKind(10);
		selfTime += n.getTimeOfKind(11);
		waitTime2 += n.getTimeOfKind(12);
		blockTime2 += n.getTimeOfKind(13);
	}
	
	@Override
	public synchronized void accumulateSync(MetricsNode n) {
		super.accumulateSync(n);
		totalTime += n.getTimeOfKind(10);
		selfTime += n.getTimeOfKind(11);
		waitTime2 += n.getTimeOfKind(12);
		blockTime2 += n.getTimeOfKind(13);
	}

	@Override
	public MetricsNode reset() {
		// The extra timings are cleared before delegating, and the superclass's return value is
		// passed through.
		totalTime = 0;
		selfTime = 0;
		waitTime2 = 0;
		blockTime2 = 0;
		return super.reset();
	}

	@Override
	public void read(DataInput dis, AdditionalDataPool pool, int ver, boolean isReference) throws IOException {
		super.read(dis, pool, ver, isReference);
		totalTime = dis.readLong();
		selfTime = dis.readLong();
		waitTime2 = dis.readLong();
		blockTime2 = dis.readLong();
	}
}
