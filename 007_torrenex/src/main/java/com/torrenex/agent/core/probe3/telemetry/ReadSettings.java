package com.torrenex.agent.core.probe3.telemetry;

import com.torrenex.agent.io.PointerInput;

import java.io.IOException;

/**
 * The header of a recorder's data read back from a stream (see DescriptorHeader).
 */
public class ReadSettings {

	private final boolean extended;

	public ReadSettings(PointerInput in, int version) throws IOException {
		extended = in.readBoolean();
	}

	public boolean isExtended() {
		return extended;
	}
}
