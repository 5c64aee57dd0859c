package com.torrenex.agent.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A part of the probe configuration that is sent to agents, from the protocol version it requires on.
 */
public interface ProbeSerializable {

	void read(ConfigContext context, DataInputStream in) throws IOException;

	void write(ConfigContext context, DataOutputStream out) throws IOException;

	ProtocolVersion getProtocolRequirement();
}
