package com.torrenex.agent.probes;

import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

/**
 * Settings of the JDBC probe: whether statement texts and parameter values are recorded (by default they
 * are).
 */
public class JdbcConfig extends ConfigurableProbe {
	private static final String KEY = "recording";

	private boolean recording = true;

	public boolean isRecording() {
		return recording;
	}

	@Override
	public void readScripts(ConfigNode config) throws IOException {
		super.readScripts(config);
		recording = config.getBoolean(KEY, true);
	}

	@Override
	public void start(Object config) {
		recording = Boolean.parseBoolean(getAttributeValue(config, KEY, "true"));
	}

	@Override
	public void stop(Object config) {
		setAttributeValue(config, KEY, Boolean.toString(recording));
	}
}
