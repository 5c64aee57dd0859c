package com.torrenex.agent.base.calltree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.base.probe2.ProbeEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Call trees as the probes write them (a node with its children, the payload names beside them) and
 * as a reader takes them back: read, merged, subtracted and scaled.
 */
public class CallTreesTest {

	private static final ProbeEntry ROOT = new ProbeEntry(1, "servlet /a");
	private static final ProbeEntry JDBC = new ProbeEntry(2, "select 1");
	private static final ProbeEntry JMS = new ProbeEntry(3, "queue q");

	private static byte[] tree(long rootTime, int rootCount, MetricsNode... children) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		new MetricsNode(ROOT, rootTime, rootCount, 7).write(out, true);
		ParentNode.writeChildren(Arrays.asList(children), out);
		return bytes.toByteArray();
	}

	private static ParentNode read(byte[] tree, AdditionalDataPool pool) throws Exception {
		ParentNode node = (ParentNode) TreeNode.create(2);
		node.read(new DataInputStream(new ByteArrayInputStream(tree)), pool, 66, true);
		return node;
	}

	private static Map<String, TreeNode> children(ParentNode node) {
		Map<String, TreeNode> children = new HashMap<>();
		for (TreeNode child : node.getChildren()) {
			children.put(child.getDescription(), child);
		}
		return children;
	}

	@Test
	public void treesRoundTripMergeSubtractAndScale() throws Exception {
		RecordStore names = new RecordStore();
		for (ProbeEntry entry : Arrays.asList(ROOT, JDBC, JMS)) {
			names.accept(entry);
		}
		ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
		names.writeUnsent(new DataOutputStream(nameBytes));
		AdditionalDataPool pool = new AdditionalDataPool();
		pool.read(new DataInputStream(new ByteArrayInputStream(nameBytes.toByteArray())));

		byte[] first = tree(1000, 2, new MetricsNode(JDBC, 300, 1, 7), new MetricsNode(JMS, 200, 1, 7));
		ParentNode node = read(first, pool);
		assertEquals(ROOT.getEntryName(), node.getDescription());
		assertEquals(2, node.getCount());
		assertEquals(7, node.getTreeId());
		assertEquals(1000, node.getTimeOfKind(MetricsNode.KIND_WAIT));
		assertEquals(300, children(node).get("select 1").getTimeOfKind(MetricsNode.KIND_WAIT));

		ParentNode second = read(tree(500, 1, new MetricsNode(JDBC, 100, 3, 7)), pool);
		node.add2(second);
		assertEquals(3, node.getCount());
		assertEquals(1500, node.getTimeOfKind(MetricsNode.KIND_WAIT));
		assertEquals(4, children(node).get("select 1").getCount());
		assertEquals(400, children(node).get("select 1").getTimeOfKind(MetricsNode.KIND_WAIT));
		assertEquals(200, children(node).get("queue q").getTimeOfKind(MetricsNode.KIND_WAIT));

		node.subtract(read(first, pool));
		assertEquals(1, node.getCount());
		assertEquals(500, node.getTimeOfKind(MetricsNode.KIND_WAIT));
		assertEquals(100, children(node).get("select 1").getTimeOfKind(MetricsNode.KIND_WAIT));
		assertEquals(0, children(node).get("queue q").getCount());

		node.scale(0.5);
		assertEquals(250, node.getTimeOfKind(MetricsNode.KIND_WAIT));
	}

	@Test
	public void extraTimesTravelWithTheirNodeClass() throws Exception {
		AdditionalDataPool pool = new AdditionalDataPool();
		pool.add(JDBC);
		ExtendedMetricsNode sent = new ExtendedMetricsNode(JDBC);
		sent.setKindWithExtra(10, 900, 3);
		sent.setKindWithExtra(11, 400, 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		sent.write(new DataOutputStream(bytes), false);

		TreeNode received = TreeNode.create(sent.getTypeId());
		received.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), pool, 66, false);
		assertEquals(900, received.getTimeOfKind(10));
		assertEquals(3, received.getCountOfKind(10));
		assertEquals(1, received.getCountOfKind(11));
		received.scale(2);
		assertEquals(800, received.getTimeOfKind(11));
	}
}
