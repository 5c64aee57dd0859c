package com.torrenex.agent.base.probe2.descriptor;

import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.ClassNames;

/**
 * A probe known only by its meta data (and its settings), as a snapshot or an older agent
 * describes it.
 */
public class ProbeConfig extends AbstractProbe2 {

	private final ProbeDescriptor descriptor;
	private final ClassNames settings;

	public ProbeConfig(ProbeDescriptor descriptor, ClassNames settings) {
		this.descriptor = descriptor;
		this.settings = settings;
	}

	@Override
	public ProbeDescriptor getMetaData() {
		return descriptor;
	}

	public ClassNames getSettings() {
		return settings;
	}
}
