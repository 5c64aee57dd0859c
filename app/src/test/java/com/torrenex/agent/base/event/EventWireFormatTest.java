package com.torrenex.agent.base.event;

import com.torrenex.agent.base.descriptors.DetailLevel;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.ValueType;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.fileio.ProbeDataStore;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.base.probe2.ProbeEntry;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Probe events with typed values written by a probe data store and read back by another.
 */
class EventWireFormatTest {

	@Test
	void eventsReadBackWithTheirValues() throws Exception {
		// a boolean before the other values: they must stay in step when read back
		ProbeDescriptor full = ProbeDescriptor.create("test.FullProbe")
			.addField("Cached", ValueType.BOOLEAN).addField("Rows", ValueType.INT)
			.addField("Query", ValueType.STRING).addField("Bytes", ValueType.LONG);
		full.getSettings().setEventType(EventType.FLEXIBLE);
		assertEquals(DetailLevel.FULL, full.getSettings().getDetailLevel());
		RecordEvent event = RecordEvent.create(12, false, EventType.FLEXIBLE, DetailLevel.FULL, 4);
		event.setDescriptor(new ProbeEntry(7, "select from orders"));
		event.setCallTreeId(-5);
		event.setThreadId(3L << 40);
		event.setStartTime(1000);
		event.setDuration(250);
		event.setValueAt(0, Boolean.TRUE);
		event.setIntValueAt(1, 12);
		event.setValueAt(2, "orders");
		event.setValueAt(3, 99L);

		List<BaseProbeEvent> read = roundTrip(full, event);
		BaseProbeEvent back = read.get(0);
		assertInstanceOf(FullEvent.class, back);
		assertEquals(12, back.getType());
		assertEquals("select from orders", back.getDescriptor().toString());
		assertEquals(5, back.getCallTreeId());
		assertTrue(back.isNegative());
		assertEquals(3L << 40, back.getThreadId());
		assertEquals(1000, back.getStartTime());
		assertEquals(250, back.getDuration());
		assertEquals(Boolean.TRUE, back.valueAt(0));
		assertEquals(12, back.getAdditionalInt(1));
		assertEquals("orders", back.valueAt(2));
		assertEquals(99L, back.valueAt(3));

		// one object and two ints take the compact layout; a slot past the layout reads 0
		ProbeDescriptor compact = ProbeDescriptor.create("test.CompactProbe")
			.addField("Topic", ValueType.STRING).addField("Partition", ValueType.INT).addField("Offset", ValueType.INT_COUNT);
		compact.getSettings().setEventType(EventType.FLEXIBLE);
		assertEquals(DetailLevel.OBJECT1_INT2, compact.getSettings().getDetailLevel());
		RecordEvent small = RecordEvent.create(1, false, EventType.FLEXIBLE, DetailLevel.OBJECT1_INT2, 3);
		small.setDescriptor(new ProbeEntry(8, "poll"));
		small.setValueAt(0, "payments");
		small.setIntValueAt(1, 4);
		small.setIntValueAt(2, 17);
		BaseProbeEvent compactBack = roundTrip(compact, small).get(0);
		assertInstanceOf(Object1Int2Event.class, compactBack);
		assertEquals("payments", compactBack.valueAt(0));
		assertEquals(4, compactBack.getAdditionalInt(1));
		assertEquals(17, compactBack.getAdditionalInt(2));
		assertEquals(0, compactBack.getAdditionalInt(3));
	}

	private static List<BaseProbeEvent> roundTrip(ProbeDescriptor descriptor, RecordEvent event) throws Exception {
		ProbeDataStore out = new ProbeDataStore();
		out.getRecordedItems().add(event);
		RecordStore entries = new RecordStore();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.write(new DataOutputStream(bytes), null, descriptor.getSettings(), entries, 0);

		AdditionalDataPool pool = new AdditionalDataPool();
		for (ProbeEntry entry : entries.getAllRecords()) {
			pool.add(entry);
		}
		ProbeDataStore in = new ProbeDataStore();
		in.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, pool, 69);
		assertEquals(1, in.getRecordedItems().size());
		return in.getRecordedItems();
	}
}
