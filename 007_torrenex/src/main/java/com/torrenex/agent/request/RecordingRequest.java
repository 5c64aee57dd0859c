package com.torrenex.agent.request;

/**
 * The server's request for a sampling run of the agent's JVMTI library: its length, the sampling interval
 * in milliseconds, the recording options (bits that the library reads) and whether the server samples
 * itself.
 */
public class RecordingRequest {

	private final int durationSeconds;
	private final int interval;
	private final int recordingOptions;
	private final boolean selfProfiling;

	public RecordingRequest(int durationSeconds, int interval, int recordingOptions, boolean selfProfiling) {
		this.durationSeconds = durationSeconds;
		this.interval = interval;
		this.recordingOptions = recordingOptions;
		this.selfProfiling = selfProfiling;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	public int getInterval() {
		return interval;
	}

	public int getRecordingOptions() {
		return recordingOptions;
	}

	public boolean isSelfProfiling() {
		return selfProfiling;
	}
}
