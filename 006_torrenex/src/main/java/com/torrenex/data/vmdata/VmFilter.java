/*
 * Offers two filters for the JVM list, connected or recently seen JVMs; toString gives the full
 * label and getShortName gives the compact form that ShortNameProvider asks for.
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.config.base.ShortNameProvider;

public enum VmFilter implements ShortNameProvider {
	CONNECTED("Connected JVMs", "Connected"), RECENT("Recently seen JVMs", "Recent");

	private final String label;
	private final String shortName;

	private VmFilter(final String label, final String shortName) {
		this.label = label;
		this.shortName = shortName;
	}

	@Override
	public String getShortName() {
		return shortName;
	}

	@Override
	public String toString() {
		return label;
	}

}
