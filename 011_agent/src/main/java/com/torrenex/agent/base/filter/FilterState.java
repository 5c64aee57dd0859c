package com.torrenex.agent.base.filter;

import com.torrenex.agent.base.filter.tree.FilterTree;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The call tree filters in force and the ones the front end has set for the next recording.
 */
public class FilterState {

	private static final FilterState CURRENT = new FilterState();

	private final FilterTree activeTree = new FilterTree();
	private final FilterTree pendingTree = new FilterTree();

	public static FilterState current() {
		return CURRENT;
	}

	public FilterTree getTree(boolean active) {
		return active ? activeTree : pendingTree;
	}

	/**
	 * 1 while filters are in force, else 0.
	 */
	public byte getCode() {
		return (byte) (activeTree.isEmpty() ? 0 : 1);
	}

	public static void reset() {
		CURRENT.activeTree.clear();
		CURRENT.pendingTree.clear();
	}

	public static void writeControlData(DataOutput out, boolean trackingAgent) throws IOException {
		out.writeByte(CURRENT.getCode());
	}

	public static void writeDump(DataOutput out) throws IOException {
		CURRENT.activeTree.write(out);
	}
}
