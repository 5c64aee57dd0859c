package com.torrenex.agent.base.jfr.model;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A garbage collection: start time in microseconds, durations in nanoseconds.
 */
public class GcEvent {

	public final int gcId;
	public final long startTime;
	public final long duration;
	public final long sumOfPauses;
	public final long longestPause;
	public final String name;
	public final String cause;

	public GcEvent(int gcId, long startTime, long duration, long sumOfPauses, long longestPause, String name, String cause) {
		this.gcId = gcId;
		this.startTime = startTime;
		this.duration = duration;
		this.sumOfPauses = sumOfPauses;
		this.longestPause = longestPause;
		this.name = name;
		this.cause = cause;
	}

	void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(gcId);
		out.writeLong(startTime);
		out.writeLong(duration);
		out.writeLong(sumOfPauses);
		out.writeLong(longestPause);
		out.writeUTF(String.valueOf(name));
		out.writeUTF(String.valueOf(cause));
	}
}
