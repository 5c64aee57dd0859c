/*
 * Leaf node carrying total and self time plus two counts, hits and errors: kind 10 pairs totalTime
 * with hits, and kind 11 pairs selfTime with errors. setKindWithExtra sets a time and its count
 * together and ignores other kinds, while the getters and setTimeOfKind fall back to TreeNode for
 * other kinds. Times and counts travel separately: addScaled and subtractNode handle times,
 * addCount and subtractCount handle counts, and TreeNode.add2 and subtract call both. accumulate
 * and accumulateSync update all four values at once. write and read handle them after the base
 * record in the order totalTime, selfTime, hits, errors.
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
public class MetricNode extends TreeNode {


	private long totalTime;
	private long selfTime;
	protected int hits;
	protected int errors;
	
	
	public MetricNode() {
	}

	private MetricNode(int lineno, Object payload) {
		super(lineno, payload);
	}
	@Override
	public TreeNode createEmpty() {
		return new MetricNode(key, getPayload());
	}

	@Override
	public int getTypeId() {
		return 3;
	}
	
	@Override
	public void setKindWithExtra(int kind, long value, int calls) {
		// Example: setKindWithExtra(10, 500, 3) sets totalTime to 500 and hits to 3; kind 12
		// changes nothing and does not reach the superclass.
		switch (kind) {
		case 10:
			totalTime = value;
			hits = calls;
			break;
		case 11:
			selfTime = value;
			errors = calls;
			break;
		default:
			break;
		}
	}
	
	@Override
	public int getCountOfKind(int kind) {
		switch (kind) {
		case 10:
			return hits;
		case 11:
			return errors;
		default:
			return super.getCountOfKind(kind);
		}
	}
	
	@Override
	public long getTimeOfKind(int kind) {
		switch (kind) {
		case 10:
			return totalTime;
		case 11:
			return selfTime;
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
		default:
			super.setTimeOfKind(kind, value);
		}
	}
	
	@Override
	public void subtractNode(MetricsNode add) {
		super.subtractNode(add);
		totalTime -= add.getTimeOfKind(10);
		selfTime -= add.getTimeOfKind(11);
	}
	@Override
	public void addScaled(MetricsNode add, double scale) {
		super.addScaled(add, scale);
		// Scaled times are truncated by the cast; counts are never scaled here, and addCount adds
		// them in full.
		totalTime += (long) (add.getTimeOfKind(10) * scale);
		selfTime += (long) (add.getTimeOfKind(11) * scale);
	}

	@Override
	public void subtractCount(MetricsNode add) {
		super.subtractCount(add);
		hits -= add.getCountOfKind(10);
		errors -= add.getCountOfKind(11);
	}

	@Override
	public void addCount(MetricsNode add) {
		super.addCount(add);
		hits += add.getCountOfKind(10);
		errors += add.getCountOfKind(11);
	}
	

	@Override
	public void write(DataOutput dos, boolean forwarded) throws IOException {
		super.write(dos, forwarded);
		dos.writeLong(totalTime);
		dos.writeLong(selfTime);
		dos.writeInt(hits);
		dos.writeInt(errors);
	}

	@Override
	public void scale(double factor) {
		super.scale(factor);
		// Only the times are scaled, with truncation; hits and errors keep their values.
		totalTime *= factor;
		selfTime *= factor;
	}

	@Override
	public void accumulate(MetricsNode n) {
		super.accumulate(n);
		totalTime += n.getTimeOfKind(10);
		selfTime += n.getTimeOfKind(11);
		hits += n.getCountOfKind(10);
		errors += n.getCountOfKind(11);
	}
	
	@Override
	public synchronized void accumulateSync(MetricsNode n) {
		// Synchronized on this node, so concurrent accumulations do not interleave their
		// read-modify-write of the four fields.
		super.accumulateSync(n);
		totalTime += n.getTimeOfKind(10);
		selfTime += n.getTimeOfKind(11);
		hits += n.getCountOfKind(10);
		errors += n.getCountOfKind(11);
	}

	@Override
	public MetricsNode reset() {
		// The two times and the two counts are cleared here.
		totalTime = 0;
		selfTime = 0;
		hits = 0;
		errors = 0;
		return super.reset();
	}

	@Override
	public void read(DataInput dis, AdditionalDataPool pool, int ver, boolean isReference) throws IOException {
		super.read(dis, pool, ver, isReference);
		totalTime = dis.readLong();
		selfTime = dis.readLong();
		// The counts are read as ints to match write's writeInt calls; reordering either side
		// would shift every later field in the stream.
		hits = dis.readInt();
		errors = dis.readInt();
	}
}
