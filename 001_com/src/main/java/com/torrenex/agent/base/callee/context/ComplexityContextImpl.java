package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.analyzer.ComplexityAnalyzer;
import com.torrenex.agent.base.complexity.ComplexityRegistry;
import com.torrenex.agent.base.probe.classloader.AgentLoader;
import com.torrenex.agent.base.probe.loading.ClassLoading;
import com.torrenex.agent.base.util.RuntimeCheck;

/** Implementation of class loading for the complexity analyzers. */
public class ComplexityContextImpl implements ComplexityRegistry.ComplexityLookup {
	/** The singleton instance. */
	public static final ComplexityContextImpl	INSTANCE	= new ComplexityContextImpl();
	/** The entry class with key and {@link ComplexityAnalyzer}. */
	public static class Entry {
		/** The class name the analyzer was loaded from. */
		public final String				key;
		/** The analyzer instance. */
		public final ComplexityAnalyzer	analyzer;

		/**
		 * Creates a new entry with the given key and analyzer pair.
		 * @param key the class name the analyzer was loaded from
		 * @param analyzer the {@link ComplexityAnalyzer}
		 */
		public Entry(final String key, final ComplexityAnalyzer analyzer) {
			this.key = key;
			this.analyzer = analyzer;
		}
	}
	/** The cache of entries by index. */
	private static Entry[]		entryCache	= new Entry[20];

	/** {@inheritDoc} */
	@Override
	public ComplexityAnalyzer getComplexityAnalyzer(final String name, final int index) {
		Entry[] localCache = entryCache;
		// A missing or too short cache is replaced by an empty array of index + 10 slots, e.g.
		// index 25 on the 20-slot array gives 35, so every earlier entry is loaded again.
		if (localCache == null || localCache.length <= index) {
			localCache = new Entry[index + 10];
			entryCache = localCache;
		}
		Entry entry = localCache[index];
		// Keys are compared by reference, so an equal but distinct name string loads a new
		// analyzer and replaces the entry at that index.
		if (entry == null || entry.key != name) {
			ClassLoader loader = ComplexityContextImpl.class.getClassLoader();
			// A null loader or, when the runtime check is on, the agent loader is replaced by the
			// system class loader.
			if (loader == null || RuntimeCheck.isEnabled() && loader == AgentLoader.getClassLoader()) {
				loader = ClassLoader.getSystemClassLoader();
			}
			final ComplexityAnalyzer analyzer = (ComplexityAnalyzer) ClassLoading.newInstance(name, loader);
			entry = new Entry(name, analyzer);
			localCache[index] = entry;
		}
		return entry.analyzer;
	}
}
