package com.torrenex.agent.base.jfr.model;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * The GC data collected since the last clearing snapshot, as written into a snapshot.
 */
public class JfrSnapshot {
	public static final JfrSnapshot EMPTY = new JfrSnapshot(false, new GcEvent[0], new HeapSummary[0],
			new MetaspaceSummary[0], new GcPhasePause[0], new long[0], new long[0], new long[0], new long[0],
			Collections.<String, EventValue>emptyMap(), Collections.<String, Object>emptyMap());

	public final boolean recordingActive;
	public final GcEvent[] gcEvents;
	public final HeapSummary[] heapSummaries;
	public final MetaspaceSummary[] metaspaceSummaries;
	public final GcPhasePause[] phasePauses;
	public final long[] referenceCounts;
	public final long[] phasePauseDurations;
	public final long[] youngGcDurations;
	public final long[] oldGcDurations;
	public final Map<String, EventValue> flags;
	public final Map<String, Object> eventValues;

	public JfrSnapshot(boolean recordingActive, GcEvent[] gcEvents, HeapSummary[] heapSummaries,
			MetaspaceSummary[] metaspaceSummaries, GcPhasePause[] phasePauses, long[] referenceCounts,
			long[] phasePauseDurations, long[] youngGcDurations, long[] oldGcDurations, Map<String, EventValue> flags,
			Map<String, Object> eventValues) {
		this.recordingActive = recordingActive;
		this.gcEvents = gcEvents;
		this.heapSummaries = heapSummaries;
		this.metaspaceSummaries = metaspaceSummaries;
		this.phasePauses = phasePauses;
		this.referenceCounts = referenceCounts;
		this.phasePauseDurations = phasePauseDurations;
		this.youngGcDurations = youngGcDurations;
		this.oldGcDurations = oldGcDurations;
		this.flags = flags;
		this.eventValues = eventValues;
	}

	/**
	 * Each array is written as its length and its elements, each map as its size and its entries, values
	 * as text.
	 */
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeBoolean(recordingActive);
		out.writeInt(gcEvents.length);
		for (GcEvent event : gcEvents) {
			event.writeTo(out);
		}
		out.writeInt(heapSummaries.length);
		for (HeapSummary summary : heapSummaries) {
			summary.writeTo(out);
		}
		out.writeInt(metaspaceSummaries.length);
		for (MetaspaceSummary summary : metaspaceSummaries) {
			summary.writeTo(out);
		}
		out.writeInt(phasePauses.length);
		for (GcPhasePause pause : phasePauses) {
			pause.writeTo(out);
		}
		for (long[] values : new long[][] {referenceCounts, phasePauseDurations, youngGcDurations, oldGcDurations}) {
			out.writeInt(values.length);
			for (long value : values) {
				out.writeLong(value);
			}
		}
		out.writeInt(flags.size());
		for (Map.Entry<String, EventValue> flag : flags.entrySet()) {
			out.writeUTF(flag.getKey());
			out.writeUTF(String.valueOf(flag.getValue().value));
			out.writeUTF(String.valueOf(flag.getValue().origin));
		}
		out.writeInt(eventValues.size());
		for (Map.Entry<String, Object> value : eventValues.entrySet()) {
			out.writeUTF(value.getKey());
			out.writeUTF(String.valueOf(value.getValue()));
		}
	}
}
