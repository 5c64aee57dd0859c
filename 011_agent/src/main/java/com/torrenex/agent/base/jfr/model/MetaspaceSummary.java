package com.torrenex.agent.base.jfr.model;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The metaspace and its data and class spaces before or after a garbage collection, in bytes; -1 where a
 * space could not be read.
 */
public class MetaspaceSummary {

	public final int gcId;
	public final boolean beforeGc;
	public final long[] values;

	public MetaspaceSummary(int gcId, boolean beforeGc, long metaCommitted, long metaUsed, long metaReserved,
			long dataCommitted, long dataUsed, long dataReserved, long classCommitted, long classUsed, long classReserved) {
		this.gcId = gcId;
		this.beforeGc = beforeGc;
		this.values = new long[] {metaCommitted, metaUsed, metaReserved, dataCommitted, dataUsed, dataReserved,
				classCommitted, classUsed, classReserved};
	}

	void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(gcId);
		out.writeBoolean(beforeGc);
		for (long value : values) {
			out.writeLong(value);
		}
	}
}
