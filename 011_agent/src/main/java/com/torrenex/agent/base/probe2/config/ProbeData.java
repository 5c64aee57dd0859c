package com.torrenex.agent.base.probe2.config;

import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.ProbeRegistry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The data that a probe has recorded, as its recorder writes it into a dump.
 */
public class ProbeData {

	/**
	 * Null for an unknown probe name.
	 */
	public static byte[] read(String name) throws IOException {
		ProbeContext probe = ProbeRegistry.getProbes().findProbe(name);
		if (probe == null) {
			return null;
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		probe.getCollector().writeData(out, true);
		out.flush();
		return buffer.toByteArray();
	}
}
