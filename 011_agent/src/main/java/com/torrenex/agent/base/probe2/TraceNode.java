package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.calltree.MetricsNode;

/**
 * A transaction the native agent found or started on the current thread: its call site, call tree,
 * CPU time (or variable data) and start time. A node that the tracking probes carry from thread to
 * thread.
 */
public class TraceNode extends MetricsNode {

	private final int siteId;
	private final long cpuTime;

	public TraceNode(int siteId, int treeId, long cpuTime, long startTime) {
		super(null, 0, 1, treeId);
		this.siteId = siteId;
		this.cpuTime = cpuTime;
		this.startTime = startTime;
	}

	public int getSiteId() {
		return siteId;
	}

	public long getCpuTime() {
		return cpuTime;
	}

	/**
	 * A transaction with the marked flag of the agent.
	 */
	public static class Flagged extends TraceNode {
		public Flagged(int siteId, int treeId, long cpuTime, long startTime) {
			super(siteId, treeId, cpuTime, startTime);
		}
	}

	/**
	 * A transaction that is recorded as a site of its own.
	 */
	public static class Record extends TraceNode {
		public Record(int siteId, int treeId, long cpuTime, long startTime) {
			super(siteId, treeId, cpuTime, startTime);
		}
	}
}
