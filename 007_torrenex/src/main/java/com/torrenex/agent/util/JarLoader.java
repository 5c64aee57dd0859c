package com.torrenex.agent.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds a jar to the class path of a class loader.
 */
public class JarLoader {

	/**
	 * The loader must be a URLClassLoader whose addURL the agent may call.
	 */
	public static void addJar(File jar, ClassLoader classLoader) throws IOException {
		if (!jar.isFile()) {
			throw new FileNotFoundException(jar.getPath());
		}
		if (!(classLoader instanceof URLClassLoader)) {
			throw new IOException("can't add " + jar + " to " + classLoader);
		}
		try {
			Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addUrl.setAccessible(true);
			addUrl.invoke(classLoader, jar.toURI().toURL());
		} catch (Exception e) {
			throw new IOException("can't add " + jar + " to " + classLoader, e);
		}
	}
}
