package com.torrenex.agent.base.jfr.model;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * The GC data collected from JFR since the last clearing snapshot, as the agent writes it into its stream:
 * whether recording was active, the events, summaries and pauses, the accumulated reference counts and
 * durations, the VM flags and the last fields of the configuration events.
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
		writeLongs(out, referenceCounts);
		writeLongs(out, phasePauseDurations);
		writeLongs(out, youngGcDurations);
		writeLongs(out, oldGcDurations);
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

	private static void writeLongs(DataOutputStream out, long[] values) throws IOException {
		out.writeInt(values.length);
		for (long value : values) {
			out.writeLong(value);
		}
	}
}
