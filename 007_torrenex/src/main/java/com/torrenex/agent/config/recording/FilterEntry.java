package com.torrenex.agent.config.recording;

/**
 * A package prefix that sampling leaves out.
 */
public class FilterEntry extends PackageEntry {

	public FilterEntry() {
	}

	public FilterEntry(String content) {
		super(content);
	}
}
