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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Probe events of a registered probe recorded into per-thread buffers, handed to the spool file and
 * written into a snapshot. The agent's counter is the native library's, so the recorder here counts
 * itself.
 */
class ProbeEventRecordingTest {

	public static class CountingRecorder extends EventRecorder {
		private long counter = 1000;

		public CountingRecorder(AbstractProbe2 owner, ProbeDescriptor descriptor, int flags, ProbeContext probeContext) {
			super(owner, descriptor, flags, probeContext);
		}

		@Override
		protected long getCurrentCounter() {
			return counter++;
		}
	}

	@Test
	void eventsRecordedIntoBuffersSpoolAndSnapshot() throws Exception {
		EventRecorder.initializeRecorders();
		ProbeContext probe = new ProbeContext("test.QueueProbe", CountingRecorder.class, new AbstractProbe2() { }, 5);
		EventRecorder recorder = probe.getCollector();
		recorder.setSampleInterval(3);
		recorder.setRecording(true, true, false, false, null);
		assertTrue(probe.isActive());

		ThreadContext.PlatformThreadContext first = new ThreadContext.PlatformThreadContext(21, false, 21);
		ThreadContext.PlatformThreadContext second = new ThreadContext.PlatformThreadContext(22, false, 22);
		// three events fill the first thread's buffer, which goes to the spool file
		for (int i = 0; i < 3; i++) {
			RecordEvent event = probe.recordNamed("poll " + i);
			event.setThreadId(21);
			probe.record(first, event);
		}
		assertNull(first.removeMonitor(recorder));

		// a call on a control object opens it, its close ends it; both stay in the second thread's buffer
		Object connection = new Object();
		RecordEvent call = probe.recordCall("send", connection, 0, new Object[] { "orders" });
		call.setCallTreeId(4);
		call.setThreadId(22);
		probe.record(second, call);
		EventId id = probe.findEvent(connection);
		assertSame(id, call.getIdSource());
		assertEquals("send", probe.describeObject(connection));
		RecordEvent close = probe.recordObject(connection);
		close.setThreadId(22);
		probe.record(second, close);
		assertTrue(id.isDetached());

		IndexSet wantedTrees = new IndexSet();
		wantedTrees.addIndex(4);
		DataAccumulator accumulator = new DataAccumulator(wantedTrees);
		RecordStore names = new RecordStore();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		EventRecorder.RecordResult result = recorder.writeSnapshot(new DataOutputStream(bytes), accumulator, names,
			new ThreadContext.PlatformThreadContext[] { first, second });

		// the spool file holds the first thread's events behind the start marker and the format version
		DataInputStream spool = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(Path.of(result.data))));
		assertEquals(EventRecorder.MARKER_START, spool.readByte());
		assertEquals(69, spool.readInt());
		assertTrue(result.quota.count > 5);
		assertNotNull(result.quota.latch);
		result.quota.latch.countDown();

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		MetricSummary summary = new MetricSummary(in, 69);
		in.readBoolean();
		in.readBoolean();
		in.readLong();
		assertEquals(1000, in.readLong());
		assertEquals(Long.MAX_VALUE, in.readLong());
		in.readLong();
		AdditionalDataPool pool = new AdditionalDataPool();
		for (ProbeEntry entry : names.getAllRecords()) {
			pool.add(entry);
		}
		List<String> events = new ArrayList<>();
		while (in.readBoolean()) {
			DurationEvent event = DurationEvent.read(in, null, pool, summary, 69);
			events.add(event.getDescriptor() + "@" + event.getThreadId() + "#" + event.getId());
		}
		// the closed object is described by the call that opened it
		assertEquals(List.of("send@22#" + id.getId(), "send@22#" + id.getId()), events);
		// the accumulator saw the events of the wanted call tree, with their threads
		assertArrayEquals(new int[] { 4 }, accumulator.getSegmentIds().snapshot());
		assertArrayEquals(new long[] { 22 }, accumulator.getData().snapshot());
		recorder.flushWriters();
		assertFalse(Files.exists(Path.of(result.data)));
	}

	/**
	 * A control object opened with a record level goes into the recording's batch when it ends, and only into
	 * the next recording.
	 */
	@Test
	void endedControlObjectIsInOneRecordingOnly() throws Exception {
		EventRecorder.initializeRecorders();
		ProbeContext probe = new ProbeContext("test.PoolProbe", CountingRecorder.class, new AbstractProbe2() { }, 5);
		EventRecorder recorder = probe.getCollector();
		recorder.setRecording(true, true, false, false, null);
		ThreadContext.PlatformThreadContext thread = new ThreadContext.PlatformThreadContext(23, false, 23);
		Object connection = new Object();
		probe.record(thread, probe.recordCall("lease", connection, 1, new Object[0]));
		probe.record(thread, probe.recordObject(connection));

		List<Boolean> batched = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			recorder.writeRecording(new DataOutputStream(bytes), null, new RecordStore(), new ThreadContext.PlatformThreadContext[0], 0, true);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			new MetricSummary(in, 69);
			in.readBoolean();
			in.readBoolean();
			in.readLong();
			in.readBoolean();
			in.readLong();
			in.readLong();
			in.readLong();
			// no live entries, then the batch
			assertFalse(in.readBoolean());
			batched.add(in.readBoolean());
		}
		assertEquals(List.of(true, false), batched);
	}
}
