package com.torrenex.agent.core.probe3.entries;

import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.probe3.ProbeRecord;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * An aggregated entry with a sampled value, for the samples of a call site; a negative count marks an
 * inverted entry.
 */
public class TimedEntry extends SimpleEntry {

	private long sampleValue;

	public TimedEntry(BaseEntry source) {
		super(source);
		if (source instanceof TimedEntry) {
			sampleValue = ((TimedEntry)source).sampleValue;
		}
	}

	@Override
	public Long getValue() {
		return sampleValue;
	}

	public void setValue(long value) {
		this.sampleValue = value;
	}

	public void merge(TimedEntry other) {
		super.merge(other);
		sampleValue += other.sampleValue;
	}

	public long getGroupValue(int index) {
		return getTiming(index);
	}

	public boolean isInverted() {
		return getCount() < 0;
	}

	/**
	 * The record's id, the count, the value and the total duration; the record goes into the set of used ones.
	 */
	public void writeTo(DataOutputStream out, int version, Set<ProbeRecord> usedRecords) throws IOException {
		ProbeRecord record = getRecord();
		usedRecords.add(record);
		out.writeInt(record.getId());
		out.writeInt(getCount());
		out.writeLong(sampleValue);
		out.writeLong(getTiming(DURATION));
	}
}
