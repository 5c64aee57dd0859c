package com.torrenex.agent.base.probe2;

/**
 * A transaction that the native agent found or started on the current thread: its call site, its
 * nesting depth, its CPU time (or variable data) and its start time. The tracking probes carry it
 * from thread to thread and send its tag to the called VM.
 */
public class TraceNode extends AbbrevCodec {

	private final int depth;
	private final long data;
	private final long startTime;

	public TraceNode(int siteId, int depth, long data, long startTime) {
		super(siteId);
		this.depth = depth;
		this.data = data;
		this.startTime = startTime;
	}

	public int getSiteId() {
		return getStatus();
	}

	public int getDepth() {
		return depth;
	}

	public long getData() {
		return data;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * A transaction with the marked flag of the agent.
	 */
	public static class Flagged extends TraceNode {
		public Flagged(int siteId, int depth, long data, long startTime) {
			super(siteId, depth, data, startTime);
		}
	}

	/**
	 * A transaction that is recorded as a site of its own.
	 */
	public static class Record extends TraceNode {
		public Record(int siteId, int depth, long data, long startTime) {
			super(siteId, depth, data, startTime);
		}
	}
}
