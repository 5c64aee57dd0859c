/*
 * Extends a ProbeControl.TimedReference with a timestamp that takes part in its equality, hash and
 * string key. parse reads such a key back and returns null instead of throwing on malformed input.
 */
package com.torrenex.agent.telemetry.model;

import com.torrenex.agent.probe3.ProbeControl;

public class ReferenceId extends ProbeControl.TimedReference {

	private long timestamp;

	public ReferenceId(ProbeControl.TimedReference ref, long timestamp) {
		super(ref);
		this.timestamp = timestamp;
	}

	public ReferenceId(int probeId, long timestamp) {
		super(probeId);
		this.timestamp = timestamp;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		// The full key carries probe id, timestamp, time and depth; toShortString passes 0 for
		// time and depth.
		return super.buildKey(getProbeId(), timestamp, getTime(), getDepth());
	}

	public String toShortString() {
		return super.buildKey(getProbeId(), timestamp, 0, 0);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		ReferenceId that = (ReferenceId) o;

		if (timestamp != that.timestamp) return false;

		return true;
	}
	
	@Override
	public int hashCode() {
		// Folds the 64-bit timestamp into 32 bits by XOR of its halves and mixes it with the
		// inherited hash.
		return 31 * super.hashCode() + (int) (timestamp ^ (timestamp >>> 32));
	}

	// parses keys of the form "R1:<probeId>:<timestamp>:<time>:" with base-36 fields
	public static ReferenceId parse(String key) {
		try {
			if (key == null || !key.startsWith("R1:")) {
				return null;
			}
			// start points at the colon after "R1", and each field runs to the next colon.
			// Example: "R1:a:1z:5:" gives probe id 10, timestamp 71 and time 5, but without the
			// final colon the result is null.
			int start = "R1:".length() - 1;
			int end = key.indexOf(':', start + 1);
			if (end > -1) {
				int probeId = Integer.parseInt(key.substring(start + 1, end), 36);
				start = end;
				end = key.indexOf(':', start + 1);

				if (end > -1) {
					long timestamp = Long.parseLong(key.substring(start + 1, end), 36);
					start = end;
					end = key.indexOf(':', start + 1);
					if (end > -1) {
						long time = Long.parseLong(key.substring(start + 1, end), 36);
						ReferenceId ret = new ReferenceId(probeId, timestamp);
						ret.setTime(time);
						return ret;
					}
				}
			}
			return null;
		} catch (Throwable e) {
			return null;
		}
	}

}
