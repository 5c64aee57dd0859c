package com.torrenex.config.probes;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The names of the configured probes of the server. They are held here, in memory; nothing in the server defines any yet.
 */
@Singleton
public class ProbeConfig {

	private final List<String> probes = new CopyOnWriteArrayList<String>();

	public List<String> getProbes() {
		return probes;
	}
}
