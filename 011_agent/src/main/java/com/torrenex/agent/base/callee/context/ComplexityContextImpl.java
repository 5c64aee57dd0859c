/*
 * Loads ComputeLongCallback scripts by key and caches each one in a static array slot chosen by
 * the caller. A slot is reloaded through InterceptorConfigurator.loadScript when it is empty or
 * holds a different key object.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.callback.ComputeLongCallback;
import com.torrenex.agent.base.complexity.ComplexityRegistry;
import com.torrenex.agent.base.probe.loading.ClassDefiner;
import com.torrenex.agent.base.interception2.InterceptorConfigurator;
import com.torrenex.agent.base.util.JavaVersion;

public class ComplexityContextImpl implements ComplexityRegistry.Lookup {

	public static final ComplexityContextImpl INSTANCE = new ComplexityContextImpl();

	private static Entry[] entries = new Entry[20];

	@Override
	public ComputeLongCallback lookupProbe(String scriptKey, int cachePos) {
		Entry[] entries = ComplexityContextImpl.entries;
		// When the array is too short it is replaced by one of size cachePos + 10; for example,
		// cachePos 25 with 20 slots gives 35 new slots. Old entries are not copied, so each cached
		// script is loaded again on its next lookup.
		if ((entries == null) || entries.length <= cachePos){
			entries = new Entry[cachePos + 10];
			ComplexityContextImpl.entries = entries;
		}
		Entry entry = entries[cachePos];
		// Keys are compared by identity, so an equal but distinct string still reloads the script.
		if ((entry == null) || (entry.key != scriptKey)) {
			ClassLoader loader = ComplexityContextImpl.class.getClassLoader();
			// This class's loader is used unless it is null, or unless it is ClassDefiner's
			// defining loader on Java 9 or later; in either case the system loader is used.
			if ((loader == null) || (JavaVersion.isJava9Plus() && (loader == ClassDefiner.definingLoader()))) {
				loader = ClassLoader.getSystemClassLoader();
			}
			final ComputeLongCallback script = (ComputeLongCallback) InterceptorConfigurator.loadScript(scriptKey, loader);
			entry = new Entry(scriptKey, script);
			entries[cachePos] = entry;
		}
		return entry.value;
	}

	public static class Entry {
		public final String key;
		public final ComputeLongCallback value;

		public Entry(String key, ComputeLongCallback value) {
			this.key = key;
			this.value = value;
		}
	}
}
