package com.torrenex.agent.base.jfr;

import com.torrenex.agent.base.jfr.model.JfrSnapshot;

/**
 * Hands out the GC data collected so far.
 */
public interface SnapshotSource {

	/**
	 * @param clear whether the collected data is dropped afterwards
	 */
	JfrSnapshot takeSnapshot(boolean clear);
}
