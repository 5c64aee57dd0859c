package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.descriptors.EventId;
import com.torrenex.agent.base.descriptors.MetricSummary;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.event.DurationEvent;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.base.probe2.ProbeEntry;
import com.torrenex.agent.common.collections.IndexSet;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Probe events of a registered probe collected in per-thread buffers and written into a snapshot.
 * The agent's counter is the native library's, so the recorder here reads a fixed one.
 */
class ProbeEventRecordingTest {

	public static class FixedCounterRecorder extends EventRecorder {
		public FixedCounterRecorder(AbstractProbe2 owner, ProbeDescriptor descriptor, int flags, ProbeContext probeContext) {
			super(owner, descriptor, flags, probeContext);
		}

		@Override
		protected long getCurrentCounter() {
			return 4711;
		}
	}

	@Test
	void eventsOfThreadBuffersWrittenIntoSnapshot() throws Exception {
		EventRecorder.initializeRecorders();
		ProbeContext probe = new ProbeContext("test.QueueProbe", FixedCounterRecorder.class, null, 5);
		EventRecorder recorder = probe.getCollector();
		assertSame(recorder, probe.getRecorder());

		// a named event, a call on a control object, and that object's close
		RecordEvent named = probe.recordNamed("flush queue");
		named.setCallTreeId(3);
		named.setThreadId(21);
		Object connection = new Object();
		RecordEvent call = probe.recordCall("send", connection, 1, new Object[] { "orders" });
		call.setCallTreeId(4);
		call.setThreadId(22);
		EventId id = call.getIdSource();
		assertNotNull(id);
		assertSame(id, probe.findEvent(connection));
		// recording the call makes it the object's opening event (onEvent, which runs only while the agent records)
		id.setStartEvent(call);
		RecordEvent close = probe.recordObject(connection);
		assertSame(id, close.getIdSource());
		close.setThreadId(22);

		// each thread keeps its own buffer until it holds as many events as asked for
		ThreadContext.PlatformThreadContext first = new ThreadContext.PlatformThreadContext(21, false, 21);
		ThreadContext.PlatformThreadContext second = new ThreadContext.PlatformThreadContext(22, false, 22);
		assertNull(first.acquireMonitor(recorder, named, 2, 1_000_000));
		assertNull(second.acquireMonitor(recorder, call, 2, 1_000_000));
		assertSame(second, second.acquireMonitor(recorder, close, 2, 1_000_000));

		IndexSet wantedTrees = new IndexSet();
		wantedTrees.addIndex(4);
		DataAccumulator accumulator = new DataAccumulator(wantedTrees);
		RecordStore names = new RecordStore();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		EventRecorder.RecordResult result = recorder.writeSnapshot(new DataOutputStream(bytes), accumulator, names,
			new ThreadContext.PlatformThreadContext[] { first, second });
		assertTrue(result.isDone());
		// the buffers were handed over
		assertNull(first.removeMonitor(recorder));

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		MetricSummary summary = new MetricSummary(in, 69);
		assertFalse(in.readBoolean());
		assertFalse(in.readBoolean());
		in.readLong();
		in.readLong();
		in.readLong();
		assertEquals(4711, in.readLong());
		AdditionalDataPool pool = new AdditionalDataPool();
		for (ProbeEntry entry : names.getAllRecords()) {
			pool.add(entry);
		}
		List<String> events = new ArrayList<>();
		while (in.readBoolean()) {
			DurationEvent event = DurationEvent.read(in, null, pool, summary, 69);
			events.add(event.getDescriptor() + "@" + event.getThreadId() + "#" + event.getId());
		}
		// the closed object is described by the event that opened it
		assertEquals(List.of("flush queue@21#0", "send@22#" + id.getId(), "send@22#" + id.getId()), events);
		// the accumulator saw the calls of the wanted call tree, with their threads
		assertArrayEquals(new int[] { 4 }, accumulator.getSegmentIds().snapshot());
		assertArrayEquals(new long[] { 22 }, accumulator.getData().snapshot());
	}
}
