package com.torrenex.agent.base.jfr.model;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The heap before or after a garbage collection, in bytes.
 */
public class HeapSummary {

	public final int gcId;
	public final boolean beforeGc;
	public final long heapUsed;
	public final long committedSize;
	public final long reservedSize;

	public HeapSummary(int gcId, boolean beforeGc, long heapUsed, long committedSize, long reservedSize) {
		this.gcId = gcId;
		this.beforeGc = beforeGc;
		this.heapUsed = heapUsed;
		this.committedSize = committedSize;
		this.reservedSize = reservedSize;
	}

	void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(gcId);
		out.writeBoolean(beforeGc);
		out.writeLong(heapUsed);
		out.writeLong(committedSize);
		out.writeLong(reservedSize);
	}
}
