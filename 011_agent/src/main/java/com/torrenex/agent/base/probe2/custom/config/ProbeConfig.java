package com.torrenex.agent.base.probe2.custom.config;

import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.probe2.custom.classpath.ProbeClassFile;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of a custom probe as its class file gives it: its name, its telemetries and
 * the meta data that describes them. Class-file probes intercept no methods and keep no call tree.
 */
public class ProbeConfig {

	private final String name;
	private final ClassLoader loader;
	private final List<TelemetryEntry> telemetries = new ArrayList<>();
	private final ProbeDescriptor metaData;

	public ProbeConfig(String name, ProbeClassFile classFile, ClassLoader loader) throws ProbeConfigException {
		this.name = name;
		this.loader = loader;
		String displayName = name.replace('/', '.');
		metaData = ProbeDescriptor.create(displayName);
		for (String[] telemetry : classFile.getTelemetries()) {
			if (telemetry[1].isEmpty()) {
				throw new ProbeConfigException("telemetry method " + telemetry[0] + " of " + displayName + " has no name");
			}
			telemetries.add(new TelemetryEntry(telemetry[1], telemetry[0], MetricType.NONE, 0));
			metaData.addIntDescriptor(telemetry[1], MetricType.NONE, 0, "", false);
		}
	}

	public String getName() {
		return name;
	}

	public List<TelemetryEntry> getTelemetries() {
		return telemetries;
	}

	public ProbeDescriptor getMetaData() {
		return metaData;
	}

	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}

	public boolean isInterceptionEnabled() {
		return false;
	}

	public boolean isTreeEnabled() {
		return false;
	}

	/**
	 * Whether the probe starts disabled.
	 */
	public boolean getFlags() {
		return false;
	}

	public Class getProbeClass() throws ClassNotFoundException {
		return Class.forName(name.replace('/', '.'), false, loader);
	}
}
