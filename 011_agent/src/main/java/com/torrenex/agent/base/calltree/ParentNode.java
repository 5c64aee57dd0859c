/*
 * Internal node whose children are LeafNodes, kept in a list that starts out null. readWithIndex
 * always reads children after the base record, read does so only when isReference is set, and
 * write sends them only when forwarded is true. In the child stream each record is preceded by a
 * true flag and the stream ends with false; readChildren loops on readBoolean and reads each child
 * as a LeafNode. add2 and subtract first handle the node's own metrics, then merge or subtract the
 * other node's children through NodeMerger.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.common.collections.NodeIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Internal tree node containing children.
 *
 */
public class ParentNode extends TreeNode {

	public ParentNode() {
	}

	protected ParentNode(int typeCode, Object payload) {
		super(typeCode, payload);
	}

	@Override
	public TreeNode createEmpty() {
		return new ParentNode(key, getPayload());
	}

	@Override
	public int getTypeId() {
		return 2;
	}


	@Override
	public void readWithIndex(DataInput dis, NodeIndex classIndex, AdditionalDataPool pool, int ver) throws IOException {
		super.readWithIndex(dis, classIndex, pool, ver);
		// The existing list is passed in and extended, so reading into a node that already has
		// children appends to them.
		children = readChildren(children, dis, pool, ver);
	}

	@Override
	public void read(DataInput dis, AdditionalDataPool pool, int ver, boolean isReference) throws IOException {
		super.read(dis, pool, ver, isReference);
		if (isReference)
			children = readChildren(children, dis, pool, ver);
	}

	private List<LeafNode> children;
	
	@Override
	public void write(DataOutput dos, boolean forwarded) throws IOException {
		super.write(dos, forwarded);
		if (forwarded)
			writeChildren(children, dos);
	}

	@Override
	public Collection<LeafNode> getChildren() {
		return children;
	}
	@Override
	public void add2(TreeNode add) {
		super.add2(add);
		// An empty or missing child set is skipped, so a node without children keeps a null list
		// rather than an empty one.
		if (add.getChildren() != null && !add.getChildren().isEmpty())
			children = NodeMerger.merge(children, add.getChildren());
	}
	@Override
	public void subtract(TreeNode sub) {
		super.subtract(sub);
		if (sub.getChildren() != null && !sub.getChildren().isEmpty())
			children = NodeMerger.mergeExisting(children, sub.getChildren());
	}

	public static List<LeafNode> readChildren(List<LeafNode> acc, DataInput dis,
			AdditionalDataPool pool, int ver) throws IOException {
		while (dis.readBoolean()) {
			if (acc == null)
				acc = new ArrayList<>();
			LeafNode c = new LeafNode();
			c.read(dis, pool, ver, true);
			acc.add(c);
		}
		return acc;
	}

	public static void writeChildren(Collection<? extends MetricsNode> children, DataOutput dos) throws IOException {
		if (children != null) {
			for (MetricsNode c : children) {
				// readBoolean treats any nonzero byte as true, so this byte reads back as true;
				// the final writeBoolean(false) writes 0 and ends the list.
				dos.writeByte(1);
				// Children are written with forwarded false, so their own children are not nested
				// in the stream.
				c.write(dos, false);
			}
		}
		dos.writeBoolean(false);
	}

}
