/*
 * Base call-tree node that adds a short type key to the MetricsNode data and reads a fixed binary
 * record. read takes the key, then the payload (by pool index from format version 30, by name
 * before that), then the count, the tree id and six timing longs; subclasses append their own
 * fields after calling it. A key below -10000 marks the node as synthetic: removeSelfTime shifts a
 * negative key down by 10000, getTypeCode adds the 10000 back, and equals also requires both nodes
 * to agree on the flag. create maps type ids 2, 3 and 4 to ParentNode, MetricNode and
 * ExtendedMetricNode, matching their getTypeId values.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.io.PointerUtil;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.common.collections.NodeIndex;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TreeNode extends MetricsNode {

	protected TreeNode() {

	}

	public TreeNode(int typeCode, Object payload) {
		// Defaults are no wait time, one call and tree id 0.
		this(typeCode, payload, 0,1,0);
	}

	public TreeNode(int typeCode, Object payload, long wait, int calls, int treeId) {
		super(payload, wait, calls, treeId);
		key = typeCode;
	}

	// keys below -10000 mark synthetic nodes, see removeSelfTime()
	protected int key;

	public void read(DataInput dis, AdditionalDataPool pool, int ver, boolean isReference) throws IOException {
		key = dis.readShort();
		if (ver >= 30) {
			payload = pool.lookup(dis.readInt());
		} else {
			payload = pool.lookupName(dis.readUTF());
		}
		count = dis.readInt();
		// The tree id is stored as a long in the stream but narrowed to int here.
		treeId = (int) dis.readLong();
		timestamp = dis.readLong();
		runTime = dis.readLong();
		waitTime = dis.readLong();
		blockTime = dis.readLong();
		netTime = dis.readLong();
		startTime = dis.readLong();
	}

	@Override
	public Collection<? extends LeafNode> getChildren() {
		return null;
	}
	public void add2(TreeNode add) {
		// A scale of 1 adds times unchanged; counts go through addCount, which subclasses such as
		// MetricNode extend for their own counters.
		addScaled(add, 1.);
		addCount(add);
	}

	public void subtract(TreeNode n) {
		subtractNode(n);
		subtractCount(n);
	}

	public void addCounters(long waitTime, int count) {
		this.waitTime += waitTime;
		this.count += count;
	}

	public void readWithIndex(DataInput dis, NodeIndex classIndex, AdditionalDataPool pool, int ver) throws IOException {
		read(dis, pool,  ver, false);
		// older formats carry a pointer to an attached value
		if (ver < 66) {
			setAttachedValue(classIndex.get(PointerUtil.readPointer(dis, dis.readByte())));
		}
	}

	@Override
	public int getTypeCode() {
		// Example: key -5 becomes -10005 after removeSelfTime, and this returns -10005 + 10000 =
		// -5, so callers grouping by type code still see the original key.
		return isSynthetic() ? key + 10000 : key;
	}
	
	@Override
	public void removeSelfTime() {
		// Only keys strictly between -10000 and 0 are shifted, so a second call does nothing:
		// -10005 already fails the range check.
		if (key < 0 && key > -10000)
			key -= 10000;
	}
	
	@Override
	public boolean isSynthetic() {
		return key < -10000;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		// Two nodes that the superclass treats as equal still differ when only one of them is
		// synthetic.
		return super.equals(obj) && ((TreeNode) obj).isSynthetic() == isSynthetic();
	}


	public static TreeNode create(int typeId) {
		switch (typeId) {
		case 3: return new MetricNode();
		case 4: return new ExtendedMetricNode();
		case 2: return new ParentNode();
		default: return new TreeNode();
		}
	}

	public static Map<Integer, List<MetricsNode>> groupByKey(Collection<? extends MetricsNode> elements) {
		Map<Integer, List<MetricsNode>> grouped = new HashMap<>();
		for (MetricsNode n : elements) {
			// Each group keeps the input order of its elements, while the order of the groups
			// follows HashMap.
			grouped.computeIfAbsent(n.getTypeCode(), key -> new LinkedList<>()).add(n);
		}
		return grouped;
	}

	public TreeNode createEmpty() {
		return new TreeNode(key, getPayload());
	}
}
