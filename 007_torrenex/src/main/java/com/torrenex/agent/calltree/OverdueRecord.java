package com.torrenex.agent.calltree;

import com.torrenex.agent.payload.EventPayload;
import com.torrenex.agent.payload.PayloadLookup;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.telemetry.model.ReferenceId;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What is recorded for a transaction that runs longer than its policy allows (or that another VM samples):
 * its call tree, the call sites from which it called other VMs and the payloads recorded in it. The call
 * tree is filled by the native sampling of the thread.
 */
public class OverdueRecord {

	private final long startTime;
	private final ReferenceId referenceId;
	private final CallTreeNode callTree;
	private final Map<EventPayload, EventPayload> payloads = new LinkedHashMap<EventPayload, EventPayload>();

	/**
	 * For a call from a sampled transaction of another VM.
	 */
	public OverdueRecord(long startTime, ReferenceId referenceId) {
		this.startTime = startTime;
		this.referenceId = referenceId;
		this.callTree = new CallTreeNode();
	}

	/**
	 * For a transaction that became overdue at now, with the call tree sampled so far.
	 */
	public OverdueRecord(long startTime, long now, CallTreeNode callTree) {
		this.startTime = startTime;
		this.referenceId = null;
		this.callTree = callTree == null ? new CallTreeNode() : callTree;
	}

	/**
	 * Adds the payload to the equal one, else a copy of it that can take sampled entries; returns the payload
	 * that holds it.
	 */
	public synchronized EventPayload addPayload(EventPayload payload) {
		EventPayload existing = payloads.get(payload);
		if (existing != null) {
			existing.merge(payload);
			return existing;
		}
		EventPayload copy = payload instanceof PayloadLookup ? payload.copy() : payload.copyInto(new PayloadLookup());
		payloads.put(copy, copy);
		return copy;
	}

	/**
	 * Notes that the transaction calls another VM from the method, under the reference that the call carries.
	 */
	public synchronized void enterCallSite(ProbeControl.TimedReference reference, String className, String methodName) {
		CallTreeNode site = (CallTreeNode) callTree.getOrCreateChild(new CallTreeNode(null, className, methodName, 0));
		site.addCallSite(reference.getProbeId());
	}

	/**
	 * Everything is recorded as it happens; the native sampling writes its call tree here directly.
	 */
	public void flush() {
	}

	public long getStartTime() {
		return startTime;
	}

	public ReferenceId getReferenceId() {
		return referenceId;
	}

	public CallTreeNode getCallTree() {
		return callTree;
	}

	public synchronized Map<EventPayload, EventPayload> getPayloads() {
		return new LinkedHashMap<EventPayload, EventPayload>(payloads);
	}
}
