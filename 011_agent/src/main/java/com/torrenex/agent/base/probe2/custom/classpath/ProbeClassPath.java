package com.torrenex.agent.base.probe2.custom.classpath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The custom probes on the probe class path (directories and jar files, separated as on the class
 * path). With probe names given, only those classes are looked at; otherwise every class.
 */
public class ProbeClassPath {

	private final List<URL> urls = new ArrayList<>();
	private final Map<String, ProbeClassFile> probes = new LinkedHashMap<>();

	public ProbeClassPath(String classPath, Set<String> names) throws IOException {
		StringTokenizer tok = new StringTokenizer(classPath, File.pathSeparator);
		while (tok.hasMoreTokens()) {
			File entry = new File(tok.nextToken());
			if (!entry.exists()) {
				System.err.println("Agent> Probe class path entry " + entry + " not found.");
				continue;
			}
			urls.add(entry.toURI().toURL());
			if (entry.isDirectory()) {
				scanDirectory(entry, "", names);
			} else {
				try (JarFile jar = new JarFile(entry)) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						JarEntry jarEntry = entries.nextElement();
						String className = classNameOf(jarEntry.getName());
						if (className != null && selected(className, names)) {
							try (InputStream in = jar.getInputStream(jarEntry)) {
								add(in, className);
							}
						}
					}
				}
			}
		}
	}

	private void scanDirectory(File dir, String prefix, Set<String> names) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				scanDirectory(file, prefix + file.getName() + "/", names);
			} else {
				String className = classNameOf(prefix + file.getName());
				if (className != null && selected(className, names)) {
					try (InputStream in = new FileInputStream(file)) {
						add(in, className);
					}
				}
			}
		}
	}

	private static String classNameOf(String path) {
		return path.endsWith(".class") ? path.substring(0, path.length() - ".class".length()) : null;
	}

	private static boolean selected(String className, Set<String> names) {
		return names.isEmpty() || names.contains(className);
	}

	private void add(InputStream in, String className) throws IOException {
		ProbeClassFile probe = ProbeClassFile.parse(in, className);
		if (probe != null) {
			probes.put(probe.getName(), probe);
		}
	}

	public Map<String, ProbeClassFile> getProbes() {
		return probes;
	}

	public URL[] getUrls() {
		return urls.toArray(new URL[0]);
	}
}
