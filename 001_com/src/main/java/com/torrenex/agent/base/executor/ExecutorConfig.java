package com.torrenex.agent.base.executor;

import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the tracking probe: the tracking types switched on (a comma-separated list of their
 * numbers), the configuration flag and whether call sites are always captured.
 */
public class ExecutorConfig extends ClassNames {
	private List<Integer> types = new ArrayList<Integer>();
	private boolean configFlag;
	private boolean captureCallSites;

	public List<Integer> getTypes() {
		return types;
	}

	public boolean isConfigFlag() {
		return configFlag;
	}

	public boolean isCaptureCallSites() {
		return captureCallSites;
	}

	@Override
	public void load(ConfigNode node) throws IOException {
		super.load(node);
		types = new ArrayList<Integer>();
		for (String type : node.getAttribute("types", "").split(",")) {
			if (!type.trim().isEmpty()) {
				types.add(Integer.valueOf(type.trim()));
			}
		}
		configFlag = node.getBoolean("configFlag", configFlag);
		captureCallSites = node.getBoolean("captureCallSites", captureCallSites);
	}
}
