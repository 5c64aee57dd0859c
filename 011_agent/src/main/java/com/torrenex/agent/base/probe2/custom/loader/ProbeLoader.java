package com.torrenex.agent.base.probe2.custom.loader;

/**
 * The class loader that the classes generated for a custom probe are defined in.
 */
public class ProbeLoader {

	private final ClassLoader classLoader;

	public ProbeLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
