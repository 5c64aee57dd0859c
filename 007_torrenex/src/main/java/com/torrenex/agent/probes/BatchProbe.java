/*
 * Instruments database operations as spans and feeds a periodic sample. The start methods build a
 * Span from a text builder and store it in ctx.entry. When a span finishes it is reported as a
 * tracker labelled with the span's own label, and its duration and size are added to two shared
 * counters. onSampleBatch drains those counters into a count and an average.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.Recorder;
import com.torrenex.agent.probe3.SampleListener;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.core.probe.entry.BaseEntry;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class BatchProbe extends MongoDbTracer implements SampleListener {

	/**
	 * Counts items (the sum of span sizes), not spans, since the last sample batch.
	 */
	private AtomicLong count = new AtomicLong();
	private AtomicLong totalTime = new AtomicLong();

	@Override
	public void onSampleBatch(final Recorder stats, final long[] values) {
		// getAndSet(0) drains each counter, so a batch reports only what finished since the
		// previous batch.
		final long thisCount = count.getAndSet(0);
		final long thisTime = totalTime.getAndSet(0);
		values[0] = thisCount;
		// Example: 4 items with 200 total time give values[1] = 50. With no items, Long.MIN_VALUE
		// is written instead of dividing by zero.
		if (thisCount > 0)
			values[1] = thisTime / thisCount;
		else
			values[1] = Long.MIN_VALUE;
	}

	@Override
	protected void onSpanFinished(final TraceContext ctx, final Span span) {
		// The span's op kind is passed as the slice. The label is taken before accept() so that
		// the submitted tracker carries it.
		final Tracker tracker = (Tracker) engine.startCallAt(ctx.hook, span, span.getOpKind(), null);
		tracker.setDescription(engine, span.takeLabel());
		engine.accept(tracker);
		totalTime.addAndGet(span.getTiming(BaseEntry.DURATION));
		count.addAndGet(span.getSize());
	}

	@Override
	protected void completeSpan(final TraceContext ctx, final Span span) {
		engine.dispatch(ctx.hook, span);
	}

	@Override
	protected Span startSpan(final TraceContext ctx, final Object param, final StringBuilder sb, final int opKind) {
		// access is fixed before param is appended, so only text includes the parameter. Op kind 0
		// also gets the " other operations" suffix on access.
		final String access = opKind == 0 ? sb.toString() + " other operations" : sb.toString();
		if (param != null)
			sb.append(param);
		final String text = sb.toString();
		final Span span = new Span(engine, opKind, access, text, scriptProbe);
		ctx.entry = span;
		return span;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected Span startListSpan(final List param, final TraceContext ctx, final StringBuilder StringBuilder) {
		final String access = StringBuilder.toString();
		// A null list counts as 0 objects. The size goes into text only, after access has been
		// copied.
		StringBuilder.append(param != null ? param.size() : 0).append(" objects");
		final Span span = new Span(engine, 3, access, StringBuilder.toString(), scriptProbe);
		ctx.entry = span;
		return span;
	}

	@Override
	protected Span startOperation(final TraceContext ctx, final Object param, final String type, final Object value,
			final int opKind, final String access) {
		// When keepPrimitive is off, the span's text is just the access string.
		final String text = keepPrimitive ? buildOperationText(ctx, param, type, value, opKind, true) : access;
		final Span span = new Span(engine, opKind, access, text, scriptProbe);
		ctx.entry = span;
		return span;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Span startBulkWrite(final Object param, final TraceContext ctx, final StringBuilder access) {
		final String access1 = access.toString();
		// The unchecked cast requires param to be a List or null. Any other type throws
		// ClassCastException here.
		access.append(' ').append(param != null ? ((List<Object>) param).size() : 0).append(" requests");
		final Span span = new Span(engine, 3, access1, access.toString(), scriptProbe);
		ctx.entry = span;
		return span;
	}

}
