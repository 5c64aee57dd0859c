package com.torrenex.agent.base.calltree;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A node that also keeps a total and a self time (kinds 10 and 11) with their hit and error
 * counts. Written as node class 3, which {@link MetricNode} reads back.
 */
public class ExtendedMetricsNode extends MetricsNode {

	private long totalTime;
	private long selfTime;
	protected int hits;
	protected int errors;

	public ExtendedMetricsNode(Object payload) {
		super(payload);
	}

	@Override
	public int getTypeId() {
		return 3;
	}

	@Override
	public void setKindWithExtra(int kind, long value, int calls) {
		switch (kind) {
		case 10:
			totalTime += value;
			hits += calls;
			break;
		case 11:
			selfTime += value;
			errors += calls;
			break;
		default:
			super.setKindWithExtra(kind, value, calls);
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
	public void accumulate(MetricsNode n) {
		super.accumulate(n);
		add(n);
	}

	@Override
	public synchronized void accumulateSync(MetricsNode n) {
		super.accumulateSync(n);
		add(n);
	}

	private void add(MetricsNode n) {
		totalTime += n.getTimeOfKind(10);
		selfTime += n.getTimeOfKind(11);
		hits += n.getCountOfKind(10);
		errors += n.getCountOfKind(11);
	}

	@Override
	public void addScaled(MetricsNode add, double scale) {
		super.addScaled(add, scale);
		totalTime += (long) (add.getTimeOfKind(10) * scale);
		selfTime += (long) (add.getTimeOfKind(11) * scale);
	}

	@Override
	public void addCount(MetricsNode add) {
		super.addCount(add);
		hits += add.getCountOfKind(10);
		errors += add.getCountOfKind(11);
	}

	@Override
	public void subtractNode(MetricsNode sub) {
		super.subtractNode(sub);
		totalTime -= sub.getTimeOfKind(10);
		selfTime -= sub.getTimeOfKind(11);
	}

	@Override
	public void subtractCount(MetricsNode sub) {
		super.subtractCount(sub);
		hits -= sub.getCountOfKind(10);
		errors -= sub.getCountOfKind(11);
	}

	@Override
	public void scale(double factor) {
		super.scale(factor);
		totalTime *= factor;
		selfTime *= factor;
	}

	@Override
	public MetricsNode reset() {
		totalTime = 0;
		selfTime = 0;
		hits = 0;
		errors = 0;
		return super.reset();
	}

	@Override
	public void write(DataOutput dos, boolean forwarded) throws IOException {
		super.write(dos, forwarded);
		dos.writeLong(totalTime);
		dos.writeLong(selfTime);
		dos.writeInt(hits);
		dos.writeInt(errors);
	}
}
