/*
 * Records statement events on a transaction and keeps per-period counters for them. currentContext
 * returns a context only while the ProbeRecorder reports that its backend is recording, and
 * returns null otherwise. beginEntry passes each entry to the recorder with statementCounter,
 * which fills internal slots 6 to 8. accumulate then turns those slots into recorded count,
 * unrecorded count and average time. setRecorder must run before other calls, because it supplies
 * probeRecorder.
 */
package com.torrenex.agent.transactions.probes;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.AbstractRecorder;
import com.torrenex.agent.recorder.TransactionRecorder;
import com.torrenex.agent.transactions.CounterAggregator;
import com.torrenex.agent.transactions.ProbeRecorder;

/**
 * Records statement events on a transaction.
 */
public class StatementProbe extends com.torrenex.agent.base.fileio.StatementProbe implements CounterAggregator {

	// ***************************************************************************
	// Static resources
	// ***************************************************************************

	private static final TransactionRecorder.CounterUpdater statementCounter = (counts, entry, forCurrent) -> {
		// forCurrent chooses slot 6 over slot 7 for the kind-4 count, and run time always goes to
		// slot 8.
		counts[forCurrent ? 6 : 7] += entry.getCountOfKind(4);
		counts[8] += entry.getTimeOfKind(MetricsNode.KIND_RUN);
	};

	// ***************************************************************************
	// Instance members
	// ***************************************************************************

	private ProbeRecorder probeRecorder;

	// ***************************************************************************
	// Methods
	// ***************************************************************************

	/**
	 * Creates a new instance.
	 */
	public StatementProbe() {
		super(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected StatementState currentContext() {
		StatementState ctx = getContext();
		// Returns null when the context's backend is not recording; the backend is cast to
		// TransactionRecorder.
		return probeRecorder.isRecording((TransactionRecorder) ctx.backend) ? ctx : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configureMetaData(ProbeDescriptor descriptor) {
		descriptor.addDetailedDescriptor("Executed Statements", true, false, "es", true);
		descriptor.addIntDescriptor("Recorded Statements", MetricType.COUNT, 0, "er", true);
		descriptor.addIntDescriptor("Unrecorded Statements", MetricType.COUNT, 0, "eu", true);
		descriptor.addPlainDescriptor("Average Statement Execution Time");
		descriptor.addIntDescriptor("Average Statement Execution Time", MetricType.DURATION, 0, "at", true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRecorder(AbstractRecorder recorder) {
		super.setRecorder(recorder);
		this.probeRecorder = (ProbeRecorder) recorder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accumulate(long[] source, long[] target) {
		// For example, source slots 6, 7 and 8 holding 3, 1 and 80 give target values 3, 1 and 20.
		// When both counts are zero, the average slot gets Long.MIN_VALUE.
		JdbcProbe.aggregateCounts(source, target, 6, 7, 8);
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean isResetPayload() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void beginEntry(StatementState ctx, StatementEntry ent) {
		// Each entry is reported through probeRecorder, so it is counted by statementCounter.
		probeRecorder.recordStatement(ctx.backend, ent, statementCounter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected StatementEntry createEntry(StatementState ctx, int stmtType, String value) {
		// The first call creates the entry and stores it on the context, and later calls reuse
		// that one object with new values.
		if (ctx.span == null) {
			return ctx.span = new StatementEntry(contextImpl, stmtType, value, null);
		}
		return ctx.span.reuse(contextImpl, stmtType, value, null);
	}
}
