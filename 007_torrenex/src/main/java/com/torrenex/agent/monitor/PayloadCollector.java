package com.torrenex.agent.monitor;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.core.InstrumentationHook;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.probe3.ClassTypeRegistry;
import com.torrenex.agent.sampling.ThreadTracker;
import com.torrenex.agent.telemetry.model.ChartDescriptor;

/**
 * The back end of the transaction probes: what a probe records on a thread goes to that thread's tracker,
 * as a payload of the transaction running there, and adds to the probe's telemetry.
 */
public class PayloadCollector extends HotspotRecorder {

	/**
	 * The class ids that the transaction probes assign stay with them: no profiler session takes them.
	 */
	private static final ClassTypeRegistry stats = new ClassTypeRegistry() {
		@Override
		public void registerMethod(Class clazz, String name, String params, int runnerId) {
		}

		@Override
		public void registerClass(Class clazz, int id) {
		}
	};

	public PayloadCollector(ConfigProvider interceptor, ChartDescriptor config, CalleeProbe callee) {
		super(interceptor, config, callee);
	}

	/**
	 * The tracker of the current thread.
	 */
	@Override
	public InstrumentationHook openScope() {
		return AgentRegistry.getInstance().getThreadTracker();
	}

	@Override
	public ClassTypeRegistry getStats() {
		return stats;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	/**
	 * Whether a transaction runs on the tracker's thread, which payloads can be recorded in.
	 */
	public boolean isCollecting(ThreadTracker tracker) {
		return tracker != null && tracker.currentEntry() != null;
	}

	@Override
	public void dispatch(InstrumentationHook hook, BaseEntry entry) {
		if (hook instanceof ThreadTracker) {
			((ThreadTracker) hook).recordEvent(entry, true, true, null, null);
		}
	}

	/**
	 * A JDBC statement, as a payload keyed by the URL of its connection.
	 */
	public void addStatementSample(ThreadTracker tracker, BaseEntry entry, String url, ThreadTracker.SampleCallback callback) {
		tracker.recordEvent(entry, true, true, url, callback);
	}

	public void addSample(InstrumentationHook hook, BaseEntry entry, ThreadTracker.SampleCallback callback) {
		((ThreadTracker) hook).recordEvent(entry, true, true, null, callback);
	}

	/**
	 * The probe's telemetry values from the slot sums of all threads.
	 */
	public void collect(long[] result, long[] values) {
		if (interceptor instanceof StatsProvider) {
			((StatsProvider) interceptor).computeStats(values, result);
		}
	}

	/**
	 * Transaction probes write nothing to the profiler's call stacks.
	 */
	@Override
	public void finish(BaseEntry entry) {
	}

	@Override
	public void complete(BaseEntry entry) {
	}

	@Override
	public void begin(BaseEntry entry) {
	}
}
