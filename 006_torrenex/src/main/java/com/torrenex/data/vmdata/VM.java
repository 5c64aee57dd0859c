package com.torrenex.data.vmdata;

/**
 * A monitored VM, so far with the members that the licence count needs.
 */
public class VM {

	private final String name;

	public VM(String name) {
		this.name = name;
	}

	/**
	 * The name that log messages show.
	 */
	public String getVerbose() {
		return name;
	}
}
