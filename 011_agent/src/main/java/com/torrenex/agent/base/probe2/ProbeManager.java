package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.complexity.ComplexityBatch;
import com.torrenex.agent.base.complexity.ComplexityListener;
import com.torrenex.agent.base.descriptors.CallNodeBuffer;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.filter.FilterState;
import com.torrenex.agent.base.recording.Recorder;
import com.torrenex.agent.base.recording.Recorders;
import com.torrenex.agent.common.collections.IndexSet;
import com.torrenex.agent.common.collections.IntList;
import com.torrenex.agent.common.collections.LongStats;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Probe registry for one context. The name map and the array snapshot are replaced, never mutated,
 * so unsynchronized readers always see a complete map.
 */
public class ProbeManager {

	/**
	 * Call tree buffers by entry id
	 */
	public Map<Integer, CallNodeBuffer> sites;

	public IndexSet encoder;

	public final LongStats stats;

	public ProbeFilter nodeQuery;

	/**
	 * The descriptors that the nodes and records written so far refer to.
	 */
	public final RecordStore descriptorStore;

	/**
	 * The event codes of the timing ticks, in units of 10 ms since the timing base.
	 */
	public final IntList eventCodes = new IntList();

	/**
	 * The call tree ids whose records a dump collects.
	 */
	public final IndexSet segmentIds = new IndexSet();

	/**
	 * The complexity data drained when complexity recording stopped.
	 */
	public volatile List<ComplexityBatch> complexityBatches = new ArrayList<ComplexityBatch>();

	/**
	 * The filter trees of the session.
	 */
	public final FilterState filterTrees = FilterState.current();

	/**
	 * The file that the dumps are written to; set by the first dump.
	 */
	public String dumpPath;

	public volatile List<ComplexityListener> listeners;

	public Recorder recorder;

	/**
	 * Registered probes by name
	 */
	private volatile Map<String, ProbeContext> byKey;

	/**
	 * Snapshot of the values of byKey
	 */
	public volatile ProbeContext[] probes;

	public volatile boolean active;

	public final ByteArrayOutputStream buffer;
	public final DataOutputStream out;

	public String configName;

	private ProbeCollector collector;

	public final ByteArrayOutputStream trackingBuffer;
	public final DataOutputStream trackingOut;

	public ProbeManager(Map<Integer, CallNodeBuffer> probeMap, boolean enabled) {
		this.encoder = new IndexSet();
		this.stats = new LongStats();
		this.nodeQuery = new ProbeFilter();
		this.descriptorStore = new RecordStore();
		this.listeners = new ArrayList<ComplexityListener>();
		this.recorder = Recorders.getRecorder();
		this.byKey = new HashMap<String, ProbeContext>();
		this.probes = new ProbeContext[0];
		this.buffer = new ByteArrayOutputStream();
		this.out = new DataOutputStream(this.buffer);
		// Starts at 1500 bytes and grows as needed.
		this.trackingBuffer = new ByteArrayOutputStream(1500);
		this.trackingOut = new DataOutputStream(this.trackingBuffer);
		this.sites = probeMap;
		this.active = enabled;
	}

	public Map<Integer, CallNodeBuffer> getProbesById() {
		return this.sites;
	}

	/**
	 * Replaces all registered probes with the given ones
	 * 
	 * @param newProbes The probes to register
	 */
	public void register(Collection<ProbeContext> newProbes) {
		// Later probes with the same name replace earlier ones.
		Map<String, ProbeContext> map = new HashMap<String, ProbeContext>();
		for (ProbeContext p : newProbes) {
			map.put(p.getName(), p);
		}
		setIndex(map);
	}

	/**
	 * The published map is never modified after this assignment; every change builds a new map.
	 */
	private void setIndex(
			Map<String, ProbeContext> newIndex) {
		this.byKey = newIndex;
		this.probes = this.byKey.values().toArray(
				new ProbeContext[0]);
	}

	/**
	 * Copying leaves the map seen by concurrent findProbe callers intact. An existing name is
	 * replaced.
	 */
	public synchronized void addProbe(ProbeContext probe) {
		Map<String, ProbeContext> newIndex = new HashMap<String, ProbeContext>(
				this.byKey);
		newIndex.put(probe.getName(), probe);
		setIndex(newIndex);
	}

	public ProbeContext findProbe(String probeName) {
		return this.byKey.get(probeName);
	}

	/**
	 * Disables the context first, then keeps only probes whose collector is supported, reading the
	 * array snapshot.
	 */
	public synchronized void removeUnsupported() {
		this.active = false;
		Map<String, ProbeContext> newIndex = new HashMap<String, ProbeContext>();
		for (ProbeContext probe : this.probes) {
			if (!probe.getCollector().isUnsupported()) {
				newIndex.put(probe.getName(), probe);
			}
		}
		setIndex(newIndex);
	}

	public ProbeCollector getCollector() {
		// Caches the collector of the first calling thread; later callers on other threads get
		// that same instance.
		if (this.collector == null) {
			this.collector = ProbeCollector.forCurrentThread();
		}
		return this.collector;
	}
}
