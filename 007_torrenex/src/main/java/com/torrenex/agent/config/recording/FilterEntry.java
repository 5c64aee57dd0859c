package com.torrenex.agent.config.recording;

/**
 * A package prefix that sampling leaves out.
 */
public class FilterEntry extends PackageEntry {

	private FilterType filterType = FilterType.COMPACT;

	public FilterEntry() {
	}

	public FilterEntry(String content) {
		super(content);
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public void setFilterType(FilterType filterType) {
		this.filterType = filterType;
	}
}
