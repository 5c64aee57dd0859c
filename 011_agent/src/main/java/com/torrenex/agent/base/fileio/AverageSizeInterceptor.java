/*
 * Counts finished statement entries and sums a per-entry value, then reports the count and the
 * integer average each time fillTelemetryData runs. afterEntry records each entry's exit event and
 * then adds to both adders. fillTelemetryData drains them with sumThenReset, so each sample covers
 * only the calls since the previous one. Turning recording off clears them.
 */
package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.TelemetryFiller;

import java.util.concurrent.atomic.LongAdder;

public class AverageSizeInterceptor extends StatementProbe implements TelemetryFiller {

	/**
	 * LongAdder lets many instrumented threads add at once; only sumThenReset and reset read or
	 * clear these totals.
	 */
	private LongAdder callCount = new LongAdder();
	private LongAdder totalBytes = new LongAdder();

	public AverageSizeInterceptor() {
		super(true);
	}

	@Override
	public void fillTelemetryData(ProbeContext context, long[] data) {
		// Example: 4 calls with 1000 bytes give data[0] = 4 and data[1] = 250; integer division
		// drops any remainder, so 1003 bytes also give 250.
		long count = callCount.sumThenReset();
		long bytes = totalBytes.sumThenReset();
		data[0] = count;
		if (count > 0) {
			data[1] = bytes / count;
		} else {
			// Long.MIN_VALUE marks an interval with no calls, kept apart from a real average of 0.
			data[1] = Long.MIN_VALUE;
		}
	}

	@Override
	public void setRecording(boolean recording, boolean forceUpdate, boolean periodicOnly) {
		super.setRecording(recording, forceUpdate, periodicOnly);
		// Clearing on stop keeps totals from the previous recording session out of the first
		// sample after recording resumes.
		if (!recording) {
			callCount.reset();
			totalBytes.reset();
		}
	}

	@Override
	protected StatementEntry createEntry(StatementState thread, int kind, String data) {
		StatementEntry entry = new StatementEntry(contextImpl, kind, data, metaData);
		// The new entry is stored in the thread state's span field before being handed back.
		thread.span = entry;
		return entry;
	}

	@Override
	protected void beginEntry(StatementState thread, StatementEntry entry) {
		contextImpl.enterNode(thread.backend, entry);
	}

	@Override
	protected void afterEntry(StatementState thread, StatementEntry entry) {
		// A null thread state is allowed here; the backend is then passed on as null.
		ProbeBackend backend = thread != null ? thread.backend : null;
		RecordEvent exit = contextImpl.recordNodeWithKind(backend, entry, entry.getKind(), null);
		exit.setDescriptorObject(contextImpl, entry.takeStatementText());
		contextImpl.record(backend, exit);
		// The totals are updated only after the exit event is recorded: the entry's KIND_WAIT
		// value goes into the byte total and its count into the call count.
		totalBytes.add(entry.getTimeOfKind(MetricsNode.KIND_WAIT));
		callCount.add(entry.getCount());
	}

}
