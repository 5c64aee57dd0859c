/*
 * Declares the control operations an agent exposes: starting, pausing and resuming profiling,
 * saving snapshots, managing a monitor and its buffers, configuring probes and tracking classes by
 * qualified name.
 */
package com.torrenex.agent.facade;

public interface AgentControl {
	void enableProfiling(boolean flag);
	void stopProfiling();
	void setInstrumentation(boolean flag);
	void resumeProfiling();
	void printMessage(String s);
	void runWithOptions(boolean primary, boolean extra, boolean secondary, boolean tertiary);
	void runDefault();
	void saveSnapshot(String s);
	void dumpMonitor();
	void clearMonitor();
	void lockMonitor();
	void unlockMonitor();
	void setOfflineFile(String s);
	/**
	 * IllegalArgumentException is unchecked, so listing it here documents the failure without
	 * forcing callers to catch it.
	 */
	void setProbeLogging(boolean enabled, String string) throws IllegalArgumentException;
	void setProbeEnabled(boolean enabled);
	void stopMonitor();
	void resetMonitor();
	void useDefaultBufferSize();
	void setBufferSize(int size, int count);
	void flushMonitor();
	void flushEvents();
	void trackClass(String qualifiedName, boolean withSubclasses);
	void untrackClass(String qualifiedName);
}
