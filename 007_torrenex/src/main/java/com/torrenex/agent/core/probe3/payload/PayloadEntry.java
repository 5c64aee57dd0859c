package com.torrenex.agent.core.probe3.payload;

import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.probe.entry.BaseEntry;

/**
 * A payload that a custom probe creates: a named node with a value, recorded under the probe's id.
 */
public class PayloadEntry extends BaseEntry {

	public PayloadEntry(CalleeProbe probe, String key, Object value, int probeId) {
		super(probe, key);
		setValue(value);
		setProbeId(probeId);
	}
}
