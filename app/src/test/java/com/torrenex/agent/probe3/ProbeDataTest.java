package com.torrenex.agent.probe3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.actions.StopRecordingAction;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.core.AgentConstants;
import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.core.engine.telemetry.MetricSeries;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.io.PointerInputStream;
import com.torrenex.agent.io.PointerOutputStream;
import com.torrenex.agent.probe.ControlSource;
import com.torrenex.agent.probe.MeasurementUnit;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.telemetry.model.ChartDescriptorWrapper;
import com.torrenex.agent.trigger.ThresholdRegistry;
import com.torrenex.agent.trigger.ThresholdTrigger;
import com.torrenex.agent.xml.ConfigNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Probe data written in the agent's stream and file formats and read back: the probe table, the event
 * stream, the snapshot file and the actions of a trigger.
 */
public class ProbeDataTest {

	static {
		System.setProperty(AgentControl.NOLOAD_PROPERTY, "true");
	}

	@TempDir
	Path dir;

	private static CalleeProbe probe(String name, int id) {
		ChartDescriptor chart = (ChartDescriptor)MetricBuilder.create(name).setVisible(true).setHidden(true);
		chart.setSeriesNames(new String[] {"Query", "Update"});
		chart.addHistogram("Operations", new int[] {0, 1}, "op", true);
		chart.addTimer("Average Time", new int[] {0}, "at", false);
		return new CalleeProbe("custom." + name, HotspotRecorder.class, new ChartDescriptorWrapper(chart), id);
	}

	@Test
	public void probeTableRoundTrip() {
		ProbeTable table = new ProbeTable(null, true);
		table.replaceAll(Arrays.asList(probe("Orders", 4), probe("Stock", 5)));
		byte[] state = ProbeControl.saveState(table, true);
		ProbeTable read = new ProbeTable(null, false);
		ProbeControl.readProbes(read, state, AgentConstants.PROTOCOL_VERSION);
		assertEquals(2, read.probeArray.length);
		CalleeProbe orders = read.findProbe("custom.Orders");
		assertEquals(4, orders.getDepth());
		assertEquals(table.findProbe("custom.Orders").getConfig(), orders.getConfig());
		assertEquals(ControlSource.hotspot, orders.getConfig().getFlags().iterator().next());

		// A stream that breaks off keeps the probes read up to there.
		ProbeControl.readProbes(read, Arrays.copyOf(state, state.length - 20), AgentConstants.PROTOCOL_VERSION);
		assertEquals(1, read.probeArray.length);
	}

	@Test
	public void eventStreamAndSnapshotFile() throws Exception {
		Path stream = dir.resolve("events.bin");
		ProbeControl.openStream(stream.toString().getBytes(StandardCharsets.UTF_8), null);
		BaseEntry event = new BaseEntry(probe("Orders", 4), "select * from orders");
		ProbeControl.recordEvent(event);
		ProbeControl.recordEvent(event);
		ProbeControl.flushStream();
		assertTrue(ProbeControl.closeStream());
		try (DataInputStream in = new DataInputStream(new FileInputStream(stream.toFile()))) {
			assertEquals(0, in.readInt());
			assertFalse(in.readBoolean());
			assertTrue(in.readBoolean());
			assertEquals(4, in.readInt());
			int symbol = in.readInt();
			assertEquals(2, in.readInt());
			in.readInt();
			in.readLong();
			in.readLong();
			assertFalse(in.readBoolean());
			assertTrue(in.readBoolean());
			assertEquals(symbol, in.readInt());
			assertEquals("select * from orders", in.readUTF());
		}

		ProbeTable table = new ProbeTable(null, true);
		CalleeProbe probe = probe("Stock", 5);
		table.replaceAll(Arrays.asList(probe));
		HotspotRecorder recorder = probe.getSettings();
		recorder.applyState(true, true, false, null);
		recorder.setRequest(new com.torrenex.agent.telemetry.model.ProbeRecord(new String[] {"Query"},
				ControlSource.hotspot, MeasurementUnit.times), true, false);
		table.collector.record(25);
		recorder.applyPending(0);
		Path snapshot = dir.resolve("probes.snapshot");
		assertTrue(ProbeControl.saveToFile(table, snapshot.toString().getBytes(StandardCharsets.UTF_8)));
		try (PointerInputStream in = new PointerInputStream(new FileInputStream(snapshot.toFile()))) {
			assertEquals(1, in.readInt());
			assertEquals(25, in.readInt());
			assertTrue(in.readBoolean());
			assertEquals("custom.Stock", in.readUTF());
			assertEquals(0, in.readInt());
			assertEquals(2, HotspotRecorder.readSlots(in).length);
			assertTrue(in.readBoolean());
			assertNotNull(new MetricSeries(in, AgentConstants.PROTOCOL_VERSION));
			assertFalse(in.readBoolean());
			assertFalse(in.readBoolean());
		}
	}

	@Test
	public void triggerActionsRoundTrip() throws Exception {
		ConfigNode node = new ConfigNode();
		node.parseString("<cpuThreshold enabled='true' threshold='80' minimumTime='2' minimumTimeUnit='m'"
				+ " inhibitDuplicateTime='1' inhibitDuplicateTimeUnit='h'><actions><triggerThreadDump/><waitForFinish/>"
				+ "<stopCallTracer/></actions></cpuThreshold>");
		ThresholdTrigger trigger = ThresholdRegistry.createThreshold(node);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		trigger.writeActions(new PointerOutputStream(bytes, 8), AgentConstants.PROTOCOL_VERSION);
		ThresholdRegistry.clearThresholds();

		node.parseString("<cpuThreshold enabled='true' threshold='1' minimumTime='0' minimumTimeUnit='s'"
				+ " inhibitDuplicateTime='0' inhibitDuplicateTimeUnit='s'><actions/></cpuThreshold>");
		ThresholdTrigger read = new ThresholdTrigger(node);
		read.readActions(new PointerInputStream(new ByteArrayInputStream(bytes.toByteArray()), 8));
		assertEquals(3, read.getActions().size());
		assertTrue(read.getActions().get(2) instanceof StopRecordingAction);
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		read.writeActions(new PointerOutputStream(again, 8), AgentConstants.PROTOCOL_VERSION);
		assertTrue(Arrays.equals(bytes.toByteArray(), again.toByteArray()));
		node.parseString("<gcThreshold/>");
		assertNull(ThresholdRegistry.createThreshold(node));

		// An action that is made from its configuration element can't be read from a stream.
		node.parseString("<cpuThreshold enabled='true' threshold='1' minimumTime='0' minimumTimeUnit='s'"
				+ " inhibitDuplicateTime='0' inhibitDuplicateTimeUnit='s'><actions><printMessage message='busy'/></actions>"
				+ "</cpuThreshold>");
		bytes.reset();
		new ThresholdTrigger(node).writeActions(new PointerOutputStream(bytes, 8), AgentConstants.PROTOCOL_VERSION);
		assertThrows(InstantiationException.class,
				() -> read.readActions(new PointerInputStream(new ByteArrayInputStream(bytes.toByteArray()), 8)));
	}
}
