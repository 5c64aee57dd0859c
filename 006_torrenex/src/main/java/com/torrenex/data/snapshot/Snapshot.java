package com.torrenex.data.snapshot;

import java.io.Serializable;

/**
 * A stored snapshot of a VM: its id, which names its file, its type and the time at which it was taken.
 */
public class Snapshot implements Serializable {

	private final long id;
	private final long vmId;
	private final SnapshotType type;
	private final long time;

	public Snapshot(long id, long vmId, SnapshotType type, long time) {
		this.id = id;
		this.vmId = vmId;
		this.type = type;
		this.time = time;
	}

	public long getId() {
		return id;
	}

	public long getVmId() {
		return vmId;
	}

	public SnapshotType getType() {
		return type;
	}

	public long getTime() {
		return time;
	}
}
