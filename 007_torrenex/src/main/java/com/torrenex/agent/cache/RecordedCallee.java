/*
 * HotspotRecorder variant whose data is read back from a stream. readFrom fills the inherited
 * hotspots, overflow queue, primary buffer, slots and completed requests, plus its own method
 * timings and event entries. record only appends to the same event list that samples returns.
 */
package com.torrenex.agent.cache;

import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.io.PointerInput;
import com.torrenex.agent.probe3.MetaLookupByName;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe3.payload.EventEntry;
import com.torrenex.agent.core.probe3.payload.ExtendedEventEntry;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.core.engine.telemetry.MetricSeries;
import com.torrenex.agent.telemetry.model.EntryList;
import com.torrenex.agent.core.probe3.telemetry.ReadSettings;
import com.torrenex.agent.core.probe3.telemetry.TrackedValue;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.core.util.collections.ItemList;
import com.torrenex.agent.core.util.collections.LookupTable;
import com.torrenex.agent.common.collections.HashIntMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RecordedCallee extends HotspotRecorder {

	/**
	 * Entries from record and from readFrom share this list; samples exposes it directly.
	 */
	private List<BaseEntry> events = new ArrayList<BaseEntry>();

	/**
	 * Times keyed by method id, filled only by readFrom for version 38 and later.
	 */
	private HashIntMap<Long> timings = new HashIntMap<Long>();

	@SuppressWarnings("rawtypes")
	public RecordedCallee(ConfigProvider interceptor, ChartDescriptor chartConfig, CalleeProbe probe) {
		super(interceptor, chartConfig, probe, new HashMap());
	}

	@Override
	public void record(BaseEntry pe) {
		events.add(pe);
	}

	/**
	 * A method id with no time read gives 0.
	 */
	@Override
	public long keyIdOf(int methodId) {
		Long value = timings.get(methodId);
		return value == null ? 0 : value;
	}

	// some sections are only present from a given format version on
	public void readFrom(PointerInput pi, LookupTable lookup, MetaLookupByName cache, int version) throws IOException {
		// Sections must be read in this fixed order. Each list is a run of records, each preceded
		// by true and ended by false. overflowQueue and primaryBuffer are replaced with new empty
		// containers, while hotspots, timings and completedRequests are added to.
		overflowQueue = new ItemList<TrackedValue>();
		primaryBuffer = new EntryList();
		ReadSettings settings = new ReadSettings(pi, version);
		while (pi.readBoolean()) {
			TrackedValue h = new TrackedValue();
			h.read(pi, cache, settings, version);
			// A later hotspot with the same id replaces an earlier one.
			hotspots.put(h.getId(), h);
		}
		while (pi.readBoolean()) {
			TrackedValue h = new TrackedValue();
			h.read(pi, cache, settings, version);
			overflowQueue.add(h);
		}
		while (pi.readBoolean()) {
			Tracker stack = Tracker.read(pi, lookup, cache, settings, version);
			primaryBuffer.add(stack);
		}
		// From version 38, an extra flag says whether the timing section exists; for version 37
		// nothing is read here.
		if (version >= 38 && pi.readBoolean()) {
			while (pi.readBoolean()) {
				int methodId = pi.readInt();
				long time = pi.readLong();
				timings.put(methodId, time);
			}
		}
		pendingSlot = pi.readInt();
		slots = readSlots(pi);
		// Completed requests are present only from version 32.
		if (version >= 32) {
			while (pi.readBoolean()) {
				MetricSeries c = new MetricSeries(pi, version);
				completedRequests.add(c);
			}
		}
		while (pi.readBoolean()) {
			// The read settings decide whether every event is read as an extended entry.
			EventEntry entry = settings.isExtended() ? new ExtendedEventEntry() : new EventEntry();
			entry.read(pi, lookup, cache, version);
			events.add(entry);
		}
	}

	@Override
	public Collection<BaseEntry> samples() {
		return events;
	}

}
