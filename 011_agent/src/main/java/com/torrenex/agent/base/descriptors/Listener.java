package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.probe.Aggregation;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

/**
 * A tracking telemetry of a probe: sums the times or counts of the nodes and events that its keys
 * select, and takes one sample per telemetry tick.
 */
public class Listener {

	private final FlagCodes key;
	private final ProbeDescriptor metaData;
	private final LongAdder times = new LongAdder();
	private final LongAdder counts = new LongAdder();
	private final List<Long> samples = new ArrayList<>();
	private int firstSample = -1;

	public Listener(FlagCodes key, ProbeDescriptor metaData) {
		this.key = key;
		this.metaData = metaData;
	}

	public FlagCodes getKey() {
		return key;
	}

	public ProbeDescriptor getMetaData() {
		return metaData;
	}

	public void onNode(MetricsNode node) {
		times.add(node.getTimeOfKind(MetricsNode.KIND_WAIT));
		counts.add(node.getCount());
	}

	public void onEvent(int key, BaseProbeEvent event) {
		times.add(event.getDuration());
		counts.increment();
	}

	/**
	 * Takes the value since the last sample: the summed times for {@link Aggregation#TIMES}, the
	 * number of calls or events otherwise.
	 */
	public synchronized void sample(int definitionId) {
		if (firstSample < 0) {
			firstSample = definitionId;
		}
		long time = times.sumThenReset();
		long count = counts.sumThenReset();
		samples.add(key.getAggregation() == Aggregation.TIMES ? time : count);
	}

	/**
	 * Keys, type and aggregation codes, the first sample's definition id, the number of samples
	 * and the samples. With reset the samples are dropped afterwards.
	 */
	public synchronized void write(DataOutput out, boolean reset) throws IOException {
		String[] keys = key.getKeys();
		out.writeInt(keys.length);
		for (String k : keys) {
			out.writeUTF(k);
		}
		out.writeInt(FlagCodes.toCode(key.getType()));
		out.writeInt(FlagCodes.toCode(key.getAggregation()));
		out.writeInt(firstSample);
		out.writeInt(samples.size());
		for (int i = 0; i < samples.size(); i++) {
			out.writeLong(samples.get(i));
		}
		if (reset) {
			samples.clear();
			firstSample = -1;
		}
	}
}
