/*
 * Bundles what one analysis works with: a names array, a VM with its telemetry, the global
 * settings, an optional handler map and a connection. Every field is set once in the constructor
 * and only read afterwards.
 */
package com.torrenex.internal;

import com.torrenex.agent.callee.Handler;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.VM;
import com.torrenex.telemetry.VmTelemetry;

import java.util.Map;

public class AnalysisContext {

	private final String[] names;
	private final VM vm;
	private final GlobalConfig settings;
	private final Connection connection;

	/** May be <code>null</code> */
	private final Map<String, Handler> handlers;
	private final VmTelemetry telemetry;

	public AnalysisContext(String[] names, VM vm, VmTelemetry telemetry,
			GlobalConfig settings, Map<String, Handler> handlers, Connection connection) {
		this.names = names;
		this.vm = vm;
		this.telemetry = telemetry;
		this.settings = settings;
		this.handlers = handlers;
		this.connection = connection;
	}

	public String[] getNames() {
		return names;
	}

	public VmTelemetry getTelemetry() {
		return telemetry;
	}

	/**
	 * Returns null both when no handler map was given and when the map has no entry for the name,
	 * so callers cannot tell these two cases apart.
	 */
	public Handler getHandler(String name) {
		return handlers == null ? null : handlers.get(name);
	}

	public GlobalConfig getSettings() {
		return settings;
	}

	public VM getVm() {
		return vm;
	}

	public Connection getConnection() {
		return connection;
	}

}
