package com.torrenex.agent.base.descriptors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.base.probe.ControlObjectType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A probe's meta data as the agent sends it with its probes (the newest layout) and as it reads the
 * layouts of older agents and snapshots.
 */
public class ProbeMetaDataTest {

	private static ProbeDescriptor read(byte[] bytes, String className, int version) throws Exception {
		ProbeDescriptor read = new ProbeDescriptor();
		read.read(new DataInputStream(new ByteArrayInputStream(bytes)), className, version);
		return read;
	}

	@Test
	public void newestLayoutRoundTrips() throws Exception {
		MetricSnapshot extra = new MetricSnapshot();
		extra.setTitle("Connections");
		ProbeDescriptor sent = ProbeDescriptor.create("builtin.JdbcProbe").setDescription("JDBC statements").setHotspot(true)
				.setPersistent(true).setMonotonic(true).setExported(true).addFlag(ControlObjectType.HOTSPOT)
				.addIntDescriptor("Statements", MetricType.COUNT, 0, "st", true).addScaledDescriptor("Time", MetricType.DURATION, 0.001f, "", false)
				.addTag("select", new int[] {0}).addKeys("Query").addSettingIds(7).addDetail("Connection", ValueType.STRING, false)
				.addField("SQL", ValueType.STRING, true, "").addSeries("Read", Aggregator.BYTES, "", 0, 2);
		sent.addExtraSetting(extra);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		sent.write(new DataOutputStream(bytes));

		ProbeDescriptor read = read(bytes.toByteArray(), "builtin.JdbcProbe", 69);
		assertEquals("JDBC statements", read.getDescription());
		assertTrue(read.isHotspot() && read.isPersistent() && read.isMonotonic() && read.isExported() && read.isLazy());
		assertTrue(read.getFlags().contains(ControlObjectType.HOTSPOT));
		assertEquals(sent.getDescriptors(), read.getDescriptors());
		assertEquals(2, read.getDescriptorCount());
		assertArrayEquals(new String[] {"select"}, read.getLabels());
		assertArrayEquals(new String[] {"Query"}, read.getSettings().getKeys());
		assertArrayEquals(new int[] {7}, read.getSettings().getSettingIds());
		assertEquals(ValueType.STRING, read.getFields().get(0).getDataType());
		assertEquals("SQL", read.getSettings().getDescriptors().get(0).getDisplayName());
		assertArrayEquals(new int[] {10, 12}, read.getCharts().get(0).getEventTypes());
		assertEquals(Aggregator.BYTES, read.getCharts().get(0).getMetricUnit());
		assertEquals("Connections", read.getExtraSettings().get(0).getTitle());
	}

	@Test
	public void olderLayoutsGetTheirDefaults() throws Exception {
		// an agent of version 31: no sampled/hidden flags or flag codes, columns without id or
		// precision, no persistence, series or extra settings
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String s : new String[] {"builtin.PersistenceProbe", "JPA/Hibernate", "JPA", "", ""}) {
			out.writeUTF(s);
		}
		for (int i = 0; i < 4; i++) {
			out.writeBoolean(i == 0);
		}
		out.writeInt(EventType.DURATION_ONLY.getCode());
		out.writeInt(0); // details
		out.writeInt(0); // fields
		out.writeInt(1); // one telemetry column
		out.writeInt(TelemetryDescriptor.TYPE_SCALAR);
		out.writeUTF("Load");
		out.writeInt(TelemetryDescriptor.unitToCode(MetricType.PERCENT));
		out.writeFloat(1f);
		for (int i = 0; i < 4; i++) {
			out.writeInt(0); // labels, keys, extra keys, setting ids
		}
		ProbeDescriptor read = read(bytes.toByteArray(), "builtin.PersistenceProbe", 31);
		assertTrue(read.isHotspot() && read.isPersistent() && read.isLazy());
		assertFalse(read.isExported() || read.isHidden());
		TelemetryDescriptor column = read.getDescriptors().get(0);
		assertEquals(2, column.getPrecision());
		assertEquals("", column.getId());
		assertEquals(0, column.getIndex());
	}
}
