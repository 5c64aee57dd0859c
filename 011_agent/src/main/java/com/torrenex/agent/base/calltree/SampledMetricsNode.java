package com.torrenex.agent.base.calltree;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A node with four sampled times (kinds 10 to 13: total, self, wait and block time). Written as
 * node class 4, which {@link ExtendedMetricNode} reads back.
 */
public class SampledMetricsNode extends MetricsNode {

	private long[] sampled = new long[4];

	public SampledMetricsNode(Object payload) {
		super(payload);
	}

	@Override
	public int getTypeId() {
		return 4;
	}

	private static boolean isSampled(int kind) {
		return kind >= 10 && kind <= 13;
	}

	@Override
	public void setKindWithExtra(int kind, long value, int calls) {
		if (isSampled(kind)) {
			sampled[kind - 10] += value;
		} else {
			super.setKindWithExtra(kind, value, calls);
		}
	}

	@Override
	public long getTimeOfKind(int kind) {
		return isSampled(kind) ? sampled[kind - 10] : super.getTimeOfKind(kind);
	}

	@Override
	public void setTimeOfKind(int kind, long value) {
		if (isSampled(kind)) {
			sampled[kind - 10] = value;
		} else {
			super.setTimeOfKind(kind, value);
		}
	}

	@Override
	public void accumulate(MetricsNode n) {
		super.accumulate(n);
		for (int i = 0; i < 4; i++) {
			sampled[i] += n.getTimeOfKind(10 + i);
		}
	}

	@Override
	public synchronized void accumulateSync(MetricsNode n) {
		super.accumulateSync(n);
		for (int i = 0; i < 4; i++) {
			sampled[i] += n.getTimeOfKind(10 + i);
		}
	}

	@Override
	public void addScaled(MetricsNode add, double scale) {
		super.addScaled(add, scale);
		for (int i = 0; i < 4; i++) {
			sampled[i] += (long) (add.getTimeOfKind(10 + i) * scale);
		}
	}

	@Override
	public void subtractNode(MetricsNode sub) {
		super.subtractNode(sub);
		for (int i = 0; i < 4; i++) {
			sampled[i] -= sub.getTimeOfKind(10 + i);
		}
	}

	@Override
	public void scale(double factor) {
		super.scale(factor);
		for (int i = 0; i < 4; i++) {
			sampled[i] *= factor;
		}
	}

	@Override
	public MetricsNode reset() {
		for (int i = 0; i < 4; i++) {
			sampled[i] = 0;
		}
		return super.reset();
	}

	@Override
	public Object clone() {
		SampledMetricsNode c = (SampledMetricsNode) super.clone();
		c.sampled = sampled.clone();
		return c;
	}

	@Override
	public void write(DataOutput dos, boolean forwarded) throws IOException {
		super.write(dos, forwarded);
		for (int i = 0; i < 4; i++) {
			dos.writeLong(sampled[i]);
		}
	}
}
