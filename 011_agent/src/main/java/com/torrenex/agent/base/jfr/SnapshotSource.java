package com.torrenex.agent.base.jfr;

import com.torrenex.agent.base.jfr.model.JfrSnapshot;

/**
 * Hands out the collected GC data.
 */
public interface SnapshotSource {
	/**
	 * @param clear whether the collected data is dropped after it is taken
	 */
	JfrSnapshot takeSnapshot(boolean clear);
}
