package com.torrenex.agent.core.util.heap;

/**
 * Receives the progress messages of a heap dump.
 */
public interface SnapshotLogger {

	void log(String message);
}
