package com.torrenex.agent.base.probe.impl;

import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

/**
 * Settings of the JMS probe: the script that names a message's destination, and whether synchronous and
 * asynchronous messages are recorded (both unless configured off).
 */
public class JmsConfiguration extends ClassNames {
	public static final String RESOLVER_KEY = "jmsResolver";
	private static final String SYNC_KEY = "recordSynchronous";
	private static final String ASYNC_KEY = "recordAsynchronous";
	private boolean traceSync = true;
	private boolean traceAsync = true;

	public ValueDescriber getDestinationResolver() {
		return (ValueDescriber) getRef(RESOLVER_KEY);
	}

	public boolean isTraceSync() {
		return traceSync;
	}

	public boolean isTraceAsync() {
		return traceAsync;
	}

	@Override
	public String[] getScriptNames() {
		return new String[] {RESOLVER_KEY};
	}

	@Override
	public void load(ConfigNode config) throws IOException {
		super.load(config);
		traceSync = config.getBoolean(SYNC_KEY, true);
		traceAsync = config.getBoolean(ASYNC_KEY, true);
	}

	@Override
	public void readFrom(Object settings) {
		traceSync = getBoolean(settings, SYNC_KEY, true);
		traceAsync = getBoolean(settings, ASYNC_KEY, true);
	}

	@Override
	public void writeTo(Object settings) {
		putBoolean(settings, SYNC_KEY, traceSync, true);
		putBoolean(settings, ASYNC_KEY, traceAsync, true);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((JmsConfiguration) o).traceSync == traceSync
				&& ((JmsConfiguration) o).traceAsync == traceAsync;
	}

	@Override
	public int hashCode() {
		return (traceSync ? 1 : 0) + (traceAsync ? 2 : 0);
	}
}
