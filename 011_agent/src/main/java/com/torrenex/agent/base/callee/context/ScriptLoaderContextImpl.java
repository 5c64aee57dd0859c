/*
 * Resolves ArgsDescriber scripts by key and caches each one in a static array slot chosen by the
 * caller. A slot is reloaded through InterceptorConfigurator.loadScript when it is empty or holds
 * a different key object.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.callback.ArgsDescriber;
import com.torrenex.agent.base.probe.loading.ClassDefiner;
import com.torrenex.agent.base.interception2.InterceptorConfigurator;
import com.torrenex.agent.base.interception2.ScriptResolver;
import com.torrenex.agent.base.util.JavaVersion;

public class ScriptLoaderContextImpl implements ScriptResolver {

	public static final ScriptLoaderContextImpl INSTANCE = new ScriptLoaderContextImpl();

	private static Entry[] entries = new Entry[20];

	@Override
	public ArgsDescriber resolve(String scriptKey, int cachePos) {
		Entry[] entries = ScriptLoaderContextImpl.entries;
		// When the array is too short it is replaced by one of size cachePos + 10; for example,
		// cachePos 20 with 20 slots gives 30 new slots. Old entries are not copied, so each cached
		// script is loaded again later.
		if ((entries == null) || entries.length <= cachePos){
			entries = new Entry[cachePos + 10];
			ScriptLoaderContextImpl.entries = entries;
		}
		Entry entry = entries[cachePos];
		// Keys are compared by identity, so an equal but distinct string still reloads the script.
		if ((entry == null) || (entry.key != scriptKey)) {
			ClassLoader loader = ScriptLoaderContextImpl.class.getClassLoader();
			// This class's loader is used unless it is null, or unless it is ClassDefiner's
			// defining loader on Java 9 or later; in either case the system loader is used.
			if ((loader == null) || (JavaVersion.isJava9Plus() && (loader == ClassDefiner.definingLoader()))) {
				loader = ClassLoader.getSystemClassLoader();
			}
			final ArgsDescriber script = (ArgsDescriber) InterceptorConfigurator.loadScript(scriptKey, loader);
			entry = new Entry(scriptKey, script);
			entries[cachePos] = entry;
		}
		return entry.value;
	}

	public static class Entry {
		public final String key;
		public final ArgsDescriber value;

		public Entry(String key, ArgsDescriber value) {
			this.key = key;
			this.value = value;
		}
	}
}
