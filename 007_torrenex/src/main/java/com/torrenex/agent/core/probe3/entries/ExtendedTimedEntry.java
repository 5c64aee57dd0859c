package com.torrenex.agent.core.probe3.entries;

import com.torrenex.agent.core.probe.entry.BaseEntry;

/**
 * A timed entry of a probe whose chart sorts its entries.
 */
public class ExtendedTimedEntry extends TimedEntry {

	public ExtendedTimedEntry(BaseEntry source) {
		super(source);
	}
}
