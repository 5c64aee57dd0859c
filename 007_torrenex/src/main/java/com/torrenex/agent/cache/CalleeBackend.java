/*
 * Abstract backend that CalleeProbe builds reflectively and hands its storage work to: finding or
 * creating tracked values, attaching call frames, recording and dispatching entries, and reporting
 * readiness and statistics. The constructor only keeps the three objects it is given. It takes the
 * descriptor's series map as pendingEvents only when that map is non-empty. Subclasses supply
 * every behaviour.
 */
package com.torrenex.agent.cache;

import com.torrenex.agent.core.InstrumentationHook;
import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.probe3.ClassTypeRegistry;
import com.torrenex.agent.appserver.HookHandler;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.telemetry.model.TelemetryDescriptor;
import com.torrenex.agent.core.probe3.telemetry.TrackedValue;
import com.torrenex.agent.core.probe3.tracking.CallFrame;
import com.torrenex.agent.common.collections.HashIntMap;

import java.util.List;

public abstract class CalleeBackend implements HookHandler {

	/**
	 * Stays null when there is no descriptor or its series map is null or empty, so a null here
	 * means no series were configured.
	 */
	protected HashIntMap<List<TelemetryDescriptor>> pendingEvents;

	protected ConfigProvider interceptor;

	protected ChartDescriptor config;

	protected CalleeProbe callee;

	protected CalleeBackend(ConfigProvider interceptor, ChartDescriptor config, CalleeProbe callee) {
		this.interceptor = interceptor;
		this.config = config;
		this.callee = callee;
		if (config != null && config.seriesMap() != null && config.seriesMap().size() > 0) {
			pendingEvents = config.seriesMap();
		}
	}

	public abstract void dispatch(InstrumentationHook hook, BaseEntry entry);

	public abstract void record(BaseEntry pe);

	public abstract void attachTo(CallFrame f, int marker);

	public abstract void release(Object o);

	/**
	 * CalleeProbe.find passes its create, attachStack and attach flags in this positional order,
	 * so those three values arrive here as mustFind, createIfNeeded and applyFilter.
	 */
	public abstract TrackedValue findInternal(InstrumentationHook hook, Object o, boolean mustFind, boolean createIfNeeded, boolean applyFilter);

	public abstract TrackedValue lookup(Object method, Object key);

	public abstract boolean isEnabled();

	public abstract boolean isReady();

	public abstract ClassTypeRegistry getStats();

	public abstract Object resolve(Object o);

	public abstract void begin(BaseEntry entry);

	public abstract void finish(BaseEntry entry);

	public abstract void complete(BaseEntry entry);
}
