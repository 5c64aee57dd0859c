package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.FlagCodes;
import com.torrenex.agent.base.probe.Aggregation;
import com.torrenex.agent.base.probe.ControlObjectType;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.ProbeEntry;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Telemetry of a probe: a subscribed hotspot is sampled per telemetry tick and written with the
 * probe's telemetry.
 */
class ProbeTelemetryTest {

	@Test
	void hotspotTelemetrySampledAndWritten() throws Exception {
		EventRecorder recorder = new ProbeContext("test.TelemetryProbe", ProbeEventRecordingTest.CountingRecorder.class,
			new AbstractProbe2() { }, 7).getCollector();
		recorder.setRecording(true, false, false, false, null);
		FlagCodes selects = new FlagCodes(new String[] { "SELECT a" }, ControlObjectType.HOTSPOT, Aggregation.TIMES);
		recorder.setTelemetryEnabled(selects, true, false);
		assertThrows(IllegalArgumentException.class, () -> recorder.setTelemetryEnabled(
			new FlagCodes(new String[] { "SELECT a" }, ControlObjectType.HOTSPOT, Aggregation.THROUGHPUT), true, false));

		for (long wait : new long[] { 30, 12 }) {
			MetricsNode node = new MetricsNode(new ProbeEntry(1, "SELECT a"), wait, 1, 0);
			node.setStartTime(1);
			recorder.recordNode(node);
		}
		MetricsNode other = new MetricsNode(new ProbeEntry(2, "SELECT b"), 500, 1, 0);
		other.setStartTime(1);
		recorder.recordNode(other);
		assertTrue(recorder.checkEventCount(7));
		assertTrue(recorder.hasDumpData());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		recorder.writeData(new DataOutputStream(bytes), true);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		in.readInt();
		assertEquals(0, in.readInt());
		assertTrue(in.readBoolean());
		assertEquals(1, in.readInt());
		assertEquals("SELECT a", in.readUTF());
		assertEquals(FlagCodes.toCode(ControlObjectType.HOTSPOT), in.readInt());
		assertEquals(FlagCodes.toCode(Aggregation.TIMES), in.readInt());
		assertEquals(7, in.readInt());
		assertEquals(1, in.readInt());
		assertEquals(42, in.readLong());
		assertFalse(in.readBoolean());

		// switched off as finished, the listener is written once more and then dropped
		recorder.setTelemetryEnabled(selects, false, true);
		assertTrue(recorder.hasDumpData());
		recorder.writeData(new DataOutputStream(new ByteArrayOutputStream()), true);
		assertFalse(recorder.hasDumpData());
	}
}
