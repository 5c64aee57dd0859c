package com.torrenex.agent.core.util.heap;

/**
 * The logger of heap dumps that prints their progress on standard error.
 */
public class HeapDumps {

	public static final SnapshotLogger DEFAULT_LOGGER = new SnapshotLogger() {
		@Override
		public void log(String message) {
			System.err.println("Agent> " + message);
		}
	};
}
