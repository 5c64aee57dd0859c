package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.probe2.ProbeEntry;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Hotspot nodes of a probe: equal nodes add up, and past the threshold the small payloads are folded
 * into consolidated nodes.
 */
class HotspotNodesTest {

	private static MetricsNode node(String payload, long waitTime) {
		MetricsNode node = new MetricsNode(new ProbeEntry(payload.hashCode(), payload), waitTime, 1, 9);
		node.setStartTime(1);
		return node;
	}

	@Test
	void nodesAggregatedAndConsolidated() throws Exception {
		EventRecorder recorder = new ProbeContext("test.HotspotProbe", EventRecorder.class, null, 6).getCollector();
		recorder.recordNode(node("SELECT a", 100));
		recorder.recordNode(node("SELECT a", 50));
		List<MetricsNode> nodes = new ArrayList<>();
		recorder.addNodeVisitor(nodes::add);
		assertEquals(1, nodes.size());
		assertEquals(2, nodes.get(0).getCount());
		assertEquals(150, nodes.get(0).getWaitTime());

		EventRecorder.setHotspotPayloadCap(4);
		try {
			recorder.recordNode(node("SELECT b", 10_000));
			recorder.recordNode(node("SELECT c", 1));
			recorder.recordNode(node("SELECT d", 2));
			recorder.recordNode(node("SELECT e", 3));
			long deadline = System.currentTimeMillis() + 10_000;
			while (!recorder.hasConsolidatedNodes() && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertTrue(recorder.hasConsolidatedNodes());
		} finally {
			EventRecorder.setHotspotPayloadCap(EventRecorder.DEFAULT_CAPACITY);
		}
		// the payloads at or below the median of the five totals (1, 2, 3) went into one node
		nodes.clear();
		recorder.addNodeVisitor(nodes::add);
		List<String> payloads = new ArrayList<>();
		MetricsNode consolidated = null;
		for (MetricsNode n : nodes) {
			payloads.add(n.getPayload().toString());
			if (n.getPayloadNode() == ProbeEntry.CONSOLIDATED) {
				consolidated = n;
			}
		}
		assertNotNull(consolidated);
		assertEquals(3, consolidated.getCount());
		assertEquals(6, consolidated.getWaitTime());
		assertTrue(payloads.containsAll(List.of("SELECT a", "SELECT b")));
		assertEquals(3, nodes.size());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		recorder.writeSummary(new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		int written = 0;
		// each node: its type byte, then its fields (short, int, int, 7 longs)
		while (in.readByte() != 0) {
			in.skipBytes(2 + 4 + 4 + 7 * 8);
			written++;
		}
		assertEquals(3, written);
		assertTrue(in.readBoolean());
	}
}
