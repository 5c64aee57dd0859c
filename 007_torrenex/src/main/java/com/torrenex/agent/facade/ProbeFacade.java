/*
 * Implements the control interface by forwarding each call, unchanged, to the matching static
 * method on the controller class, so callers can hold an instance instead of calling statics. A
 * few methods add work: runWithOptions packs its four flags into a ProbeOptions object, runDefault
 * calls it with a fixed preset, and saveSnapshot and setOfflineFile turn their path strings into
 * File objects. The facade keeps no state of its own, so every call reaches the controller
 * directly.
 */
package com.torrenex.agent.facade;

import com.torrenex.agent.core.JProfilerController;
import com.torrenex.agent.probe.ProbeOptions;

import java.io.File;

public class ProbeFacade implements AgentControl {
	@Override
	public void enableProfiling(boolean flag) {
		JProfilerController.enableProfiling(flag);
	}

	@Override
	public void stopProfiling() {
		JProfilerController.stopProfiling();
	}

	@Override
	public void setInstrumentation(boolean flag) {
		JProfilerController.setInstrumentation(flag);
	}

	@Override
	public void resumeProfiling() {
		JProfilerController.resumeProfiling();
	}

	@Override
	public void printMessage(String s) {
		JProfilerController.printMessage(s);
	}

	@Override
	public void runWithOptions(boolean primary, boolean extra, boolean secondary, boolean tertiary) {
		// Each flag goes to the like-named chained setter, and the built options are handed to the
		// offline command runner in one call.
		JProfilerController.runOfflineCommand(
				new ProbeOptions().setPrimary(primary).setExtra(extra).setSecondary(secondary).setTertiary(tertiary)
		);
	}

	@Override
	public void runDefault() {
		// Fixed preset: primary, secondary and tertiary on, extra off.
		runWithOptions(true, false, true, true);
	}

	@Override
	public void saveSnapshot(String s) {
		// The string is wrapped as a File with no checks, so a relative path resolves against the
		// working directory; the second argument is the literal false.
		JProfilerController.saveSnapshotWith(new File(s), false);
	}

	@Override
	public void dumpMonitor() {
		JProfilerController.dumpMonitor();
	}

	@Override
	public void clearMonitor() {
		JProfilerController.clearMonitor();
	}

	@Override
	public void lockMonitor() {
		JProfilerController.lockMonitor();
	}

	@Override
	public void unlockMonitor() {
		JProfilerController.unlockMonitor();
	}

	@Override
	public void setOfflineFile(String s) {
		// Like saveSnapshot, the path string becomes a File without validation.
		JProfilerController.setOfflineFile(new File(s));
	}

	@Override
	public void setProbeLogging(boolean enabled, String string) throws IllegalArgumentException {
		// Any IllegalArgumentException the controller throws reaches the caller unchanged.
		JProfilerController.setProbeLogging(enabled, string);
	}

	@Override
	public void setProbeEnabled(boolean enabled) {
		JProfilerController.setProbeEnabled(enabled);
	}

	@Override
	public void stopMonitor() {
		JProfilerController.stopMonitor();
	}

	@Override
	public void resetMonitor() {
		JProfilerController.resetMonitor();
	}

	@Override
	public void useDefaultBufferSize() {
		JProfilerController.useDefaultBufferSize();
	}

	@Override
	public void setBufferSize(int size, int count) {
		// No range checks are made here on size or count.
		JProfilerController.setBufferSize(size, count);
	}

	@Override
	public void flushMonitor() {
		JProfilerController.flushMonitor();
	}

	@Override
	public void flushEvents() {
		JProfilerController.flushEvents();
	}

	@Override
	public void trackClass(String qualifiedName, boolean withSubclasses) {
		JProfilerController.trackClass(qualifiedName, withSubclasses);
	}

	@Override
	public void untrackClass(String qualifiedName) {
		JProfilerController.untrackClass(qualifiedName);
	}
	
}
