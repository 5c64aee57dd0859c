package com.torrenex.agent.core.probe3.entries;

import com.torrenex.agent.core.probe.entry.BaseEntry;

/**
 * A copy of an entry into which equal entries are aggregated.
 */
public class SimpleEntry extends BaseEntry {

	public SimpleEntry(BaseEntry source) {
		setup(source.getOwner(), source.getName());
		setProbeId(source.getProbeId());
		setKey(source.getKey());
		merge(source);
		setCount(source.getCount());
	}
}
