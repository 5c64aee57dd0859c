package com.torrenex.agent.core.probe3.payload;

import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.util.collections.LookupTable;
import com.torrenex.agent.io.PointerInput;
import com.torrenex.agent.probe3.MetaLookupByName;
import com.torrenex.agent.probe3.ProbeRecord;

import java.io.IOException;

/**
 * An entry read back from a stream in the form that BaseEntry.write gives it.
 */
public class EventEntry extends BaseEntry {

	private long duration;
	private int completed;

	public void read(PointerInput in, LookupTable lookup, MetaLookupByName cache, int version) throws IOException {
		setProbeId(in.readInt());
		ProbeRecord record = cache.findById(in.readInt());
		enter(null, record == null ? null : record.getName());
		setCount(in.readInt());
		completed = in.readInt();
		duration = in.readLong();
	}

	@Override
	public int getSize() {
		return completed;
	}

	@Override
	public long getTiming(int index) {
		return index == DURATION ? duration : 0;
	}
}
