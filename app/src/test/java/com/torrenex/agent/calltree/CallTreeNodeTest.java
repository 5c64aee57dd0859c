package com.torrenex.agent.calltree;

import com.torrenex.agent.transfer.SerializationContext;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Call trees as the agent builds them and the server reads them: built, merged, aggregated into hot spots,
 * printed and transferred.
 */
class CallTreeNodeTest {

	private static CallTreeNode child(CallTreeNode parent, String className, String methodName, int line, long time) {
		CallTreeNode node = (CallTreeNode) parent.getOrCreateChild(new CallTreeNode(null, className, methodName, line));
		node.addTime(time);
		return node;
	}

	@Test
	void buildMergeAggregatePrintAndTransfer() throws Exception {
		CallTreeNode root = new CallTreeNode();
		CallTreeNode run = child(root, "com.shop.Cart", "run", 10, 5000000);
		child(run, "com.shop.Db", "query", 20, 3000000);
		CallTreeNode other = new CallTreeNode();
		child(child(other, "com.shop.Cart", "run", 10, 1000000), "com.shop.Db", "query", 20, 1000000);
		child(root, CallTreeNode.FILTERED, "java.", 0, 1000000).addCallSite(7);
		assertSame(run, child(root, "com.shop.Cart", "run", 10, 0), "an equal child is found, not added");
		assertEquals(9000000, root.getTime(), "times add up to the root");
		assertEquals(5000000, run.getSelfTime(), "the time of the children is not its own");

		CallTreeNode merged = new CallTreeNode();
		merged.mergeChildren(root);
		assertEquals(2, merged.getChildCount());
		assertSame(merged, run.getParent());

		// hot spots: the methods with self time, their callers below them
		CallTreeNode hotspots = root.aggregate();
		CallTreeNode query = (CallTreeNode) hotspots.getOrCreateChild(new CallTreeNode(null, "com.shop.Db", "query", -1));
		assertEquals(3000000, query.getTime());
		CallTreeNode caller = (CallTreeNode) query.children().iterator().next();
		assertEquals("run", caller.getMethodName());
		assertEquals(20, caller.getLine(), "the caller's line is that of the call");
		assertFalse(hotspots.toString().contains(CallTreeNode.FILTERED + "."), "filtered nodes are no hot spots");

		String printed = root.toString();
		assertTrue(printed.contains("  com.shop.Cart.run (10): 8 ms\n    com.shop.Db.query (20): 3 ms\n"), printed);
		assertTrue(printed.contains("call sites: [7]"), printed);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		root.write(new SerializationContext(), new DataOutputStream(bytes));
		CallTreeNode read = new CallTreeNode();
		read.read(new SerializationContext(), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(printed, read.toString());
	}
}
