package com.torrenex.agent.util;

import com.torrenex.agent.core.AgentControl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the compiled scripts of a session from the agent's data directory, with one loader per class loader
 * of the calling code so that a script sees that code's classes.
 */
public class ClassCache {

	private final Map<ClassLoader, ClassLoader> loaders = new WeakHashMap<ClassLoader, ClassLoader>();

	public synchronized Class loadClass(String name, ClassLoader parent) throws ClassNotFoundException {
		ClassLoader loader = loaders.get(parent);
		if (loader == null) {
			File directory = AgentControl.getDataDirectory();
			loader = parent;
			if (directory != null) {
				try {
					loader = new URLClassLoader(new URL[] {directory.toURI().toURL()}, parent);
				} catch (MalformedURLException e) {
					// scripts only from the parent then
				}
			}
			loaders.put(parent, loader);
		}
		return Class.forName(name, true, loader);
	}
}
