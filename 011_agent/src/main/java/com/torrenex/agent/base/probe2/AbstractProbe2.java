package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.descriptors.MetricSnapshot;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.AbstractRecorder;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.common.collections.NodeIndex;
import com.torrenex.agent.core.probe.ProbeState;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of everything a {@link ProbeContext} records for: it holds the context, the meta data and the
 * recording switches that the context's recorder sets.
 */
public abstract class AbstractProbe2 {

	protected ProbeContext contextImpl;

	protected ProbeDescriptor metaData;

	protected boolean recording;

	protected boolean eventRecording;

	protected boolean specialRecording;

	/**
	 * Starts enabled; only ENABLED and DISABLED configurations change it.
	 */
	protected boolean enabled = true;

	/**
	 * The meta data that the context reads once, when it is created; null for none.
	 */
	public ProbeDescriptor getMetaData() {
		return null;
	}

	public void setContext(ProbeContext contextImpl) {
		this.contextImpl = contextImpl;
		this.metaData = contextImpl == null ? null : contextImpl.getMetaData();
	}

	public void setRecorder(AbstractRecorder recorder) {
	}

	/**
	 * A callee class name that replaces the one derived from the probe id; null keeps that one.
	 */
	public String getOverrideTargetClassName(String prefix) {
		return null;
	}

	/**
	 * Only the state is used at this level; UNCHANGED keeps the current one.
	 */
	public void setConfiguration(ClassNames config, ProbeState state, boolean forDefaultProfile) {
		if (state == ProbeState.ENABLED) {
			enabled = true;
		} else if (state == ProbeState.DISABLED) {
			enabled = false;
		}
	}

	public void setRecording(boolean recording, boolean eventRecording, boolean specialRecording) {
		this.recording = recording;
		this.eventRecording = eventRecording;
		this.specialRecording = specialRecording;
	}

	/**
	 * Drops what was recorded; called after recording stops.
	 */
	public void reset() {
	}

	public void expungeStaleEntries() {
	}

	public void writeSpecialData(EventRecorder.RecordListener listener, ProbeDescriptor metaData, DataOutputStream stream,
			RecordStore recordStore, long startTime) throws IOException {
	}

	/**
	 * Read on every call, so that a change at run time takes effect at once.
	 */
	public static boolean isDebugUserScripts() {
		return Boolean.getBoolean("torrenex.debugScripts");
	}

	/**
	 * Probe data of a snapshot: read, post-processed and written back.
	 */
	public interface ProbeData {
		void postProcess();

		void read(DataInput stream, NodeIndex nodeIndex, AdditionalDataPool pool, int streamVersion) throws IOException;

		void write(DataOutputStream stream, EventRecorder.RecordListener listener, MetricSnapshot metricSnapshot,
				RecordStore recordStore, long maxItemCount) throws IOException;
	}
}
