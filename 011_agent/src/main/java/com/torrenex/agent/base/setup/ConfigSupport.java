package com.torrenex.agent.base.setup;

import com.torrenex.agent.base.probe2.ClassNames;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings of the probes by probe name, and the files the registry writes.
 */
public class ConfigSupport {

	private static final Map<String, ClassNames> settings = new ConcurrentHashMap<>();

	public static void registerSettings(String probeName, ClassNames probeSettings) {
		settings.put(probeName, probeSettings);
	}

	/**
	 * Null for a probe without settings.
	 */
	public static ClassNames getSettings(String probeName) {
		return settings.get(probeName);
	}

	/**
	 * Creates the folder of a file and removes an older file of that name.
	 */
	public static void prepareFile(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		file.delete();
	}
}
