package com.torrenex.data.agent;

/**
 * The formats in which the agent folder can be downloaded, with the suffix of their file name.
 */
public enum ArchiveFileType {
	ZIP(".zip");

	private final String suffix;

	ArchiveFileType(String suffix) {
		this.suffix = suffix;
	}

	public String getSuffix() {
		return suffix;
	}
}
