package com.torrenex.agent.base.jfr.model;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A pause phase of a garbage collection at its nesting level (1 to 4); duration in nanoseconds.
 */
public class GcPhasePause {

	public final int gcId;
	public final int level;
	public final String name;
	public final long duration;

	public GcPhasePause(int gcId, int level, String name, long duration) {
		this.gcId = gcId;
		this.level = level;
		this.name = name;
		this.duration = duration;
	}

	void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(gcId);
		out.writeInt(level);
		out.writeUTF(String.valueOf(name));
		out.writeLong(duration);
	}
}
