package com.torrenex.storage.registry;

import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tables that are being written at the moment; the optimizer waits while there are some.
 */
@Singleton
public class TableRegistry {

	private final Set<String> tables = ConcurrentHashMap.newKeySet();

	public Collection<String> getTables() {
		return Collections.unmodifiableSet(tables);
	}
}
