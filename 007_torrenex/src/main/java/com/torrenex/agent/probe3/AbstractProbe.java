/*
 * Shared state for probes: the engine they report to, the chart descriptor taken from getConfig, a
 * recording flag switched by configure, and event and exception flags always set together. Errors
 * go to the engine's backend when an engine is present and are dropped otherwise.
 */
package com.torrenex.agent.probe3;

import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.appserver.HookHandler;
import com.torrenex.agent.cache.CalleeBackend;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.telemetry.model.ChartDescriptor;

public abstract class AbstractProbe implements ConfigProvider {
	protected static int ENTER_COLOR = -16727040;
	protected static int EXIT_COLOR = -16776996;
	protected static int EXCEPTION_COLOR = -3604636;
	protected static int DEFAULT_COLOR = -10172161;

	protected CalleeProbe engine;
	protected ChartDescriptor scriptProbe;
	protected boolean inEvent;
	protected boolean inException;

	protected boolean recording = true;

	protected AbstractProbe() {
		try {
			// getConfig runs inside the superclass constructor, before subclass field
			// initializers, so overrides must not rely on subclass fields; any Throwable is
			// swallowed and scriptProbe stays null.
			this.scriptProbe = (ChartDescriptor) getConfig();
		} catch (Throwable e) {
		}
	}

	@Override
	public MetricBuilder getConfig() {
		return null;
	}

	public void configure(ConfigurableProbe configurableProbe, ProbeState state, boolean recursive) {
		// Only ENABLED and DISABLED change the flag; other states, including null, leave it as it
		// was.
		if (state == ProbeState.ENABLED) {
			recording = true;
		} else if (state == ProbeState.DISABLED) {
			recording = false;
		}
	}
	
	public void attachBackend(CalleeBackend backend) {
	}

	public void setEngine(CalleeProbe engine) {
		this.engine = engine;
	}

	public void onError(Throwable t) throws Throwable {
		HookHandler debugger = getDebugger();
		if (debugger != null) {
			debugger.onError(t);
		}
	}

	protected HookHandler getDebugger() {
		return engine == null ? null : engine.getBackend();
	}

	public void setFlags(boolean inEvent, boolean inException) {
		this.inEvent = inEvent;
		this.inException = inException;
	}
	
	public void reset() {
	}
}
