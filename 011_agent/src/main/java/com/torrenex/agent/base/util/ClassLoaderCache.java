package com.torrenex.agent.base.util;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One class loader per parent loader for the compiled scripts of the session, so that a script
 * sees the classes of the code it is called from.
 */
public class ClassLoaderCache {

	private final Map<ClassLoader, ScriptLoader> loaders = new WeakHashMap<>();

	/**
	 * The class from the compiled scripts, or from the parent when the scripts do not hold it.
	 */
	public synchronized Class loadClass(String className, Map<String, byte[]> compiledScripts, ClassLoader parent) throws ClassNotFoundException {
		ScriptLoader loader = loaders.get(parent);
		if (loader == null) {
			loader = new ScriptLoader(parent, compiledScripts);
			loaders.put(parent, loader);
		}
		return loader.loadClass(className);
	}

	public synchronized void clear() {
		loaders.clear();
	}

	private static class ScriptLoader extends ClassLoader {
		private final Map<String, byte[]> compiledScripts;

		ScriptLoader(ClassLoader parent, Map<String, byte[]> compiledScripts) {
			super(parent);
			this.compiledScripts = compiledScripts;
		}

		@Override
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				byte[] bytes = compiledScripts.get(name);
				if (bytes != null) {
					c = defineClass(name, bytes, 0, bytes.length);
				} else {
					return super.loadClass(name, resolve);
				}
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}
}
