package com.torrenex.data.dashboard;

import java.io.Serializable;

/**
 * The calls of a transaction by how they ended, and their total time.
 */
public class TransactionCount implements Serializable {

	protected long normal;
	protected long slow;
	protected long verySlow;
	protected long error;
	protected long overdue;
	protected long time;

	public TransactionCount() {
	}

	public TransactionCount(long normal, long slow, long verySlow, long error, long overdue, long time) {
		this.normal = normal;
		this.slow = slow;
		this.verySlow = verySlow;
		this.error = error;
		this.overdue = overdue;
		this.time = time;
	}
}
