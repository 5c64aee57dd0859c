package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

/**
 * Settings of the exception probe: the flag that the agent's exception recording is configured with.
 */
public class ExceptionProbeConfig extends ClassNames {
	private static final String START_KEY = "start";
	private static final boolean DEFAULT_START = false;
	private boolean start = DEFAULT_START;

	public boolean getExceptionConfig() {
		return start;
	}

	@Override
	public void load(ConfigNode config) throws IOException {
		super.load(config);
		start = config.getBoolean(START_KEY, start);
	}

	@Override
	public void readFrom(Object settings) {
		start = getBoolean(settings, START_KEY, start);
	}

	@Override
	public void writeTo(Object settings) {
		putBoolean(settings, START_KEY, start, DEFAULT_START);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((ExceptionProbeConfig) o).start == start;
	}

	@Override
	public int hashCode() {
		return start ? 1 : 0;
	}
}
