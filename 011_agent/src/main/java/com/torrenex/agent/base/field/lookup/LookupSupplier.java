/*
 * Shared contract of CachedLookup and ValueLookup: create lets a lookup build its ContextValue
 * through a LookupFactory, which offers one builder per lookup kind, and formatSafe is what both
 * field readers call with the key in slot 0 of the argument array.
 */
package com.torrenex.agent.base.field.lookup;

import com.torrenex.agent.base.probe.ContextValue;
import com.torrenex.agent.base.callback.ValueDescriber;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public interface LookupSupplier {
	
	public static interface LookupFactory {

		ContextValue createCached(CachedLookup _lookup, Object data, Object keyObject, String name);

		ContextValue createValue(ValueLookup _lookup, Object data, String name);

	}

	ContextValue create(LookupFactory _factory, Object data, Object keyObject, String name);

	@Nullable Object resolveKey(Object callData);

	@Nullable String formatSafe(Object dataValue, Object[] args);
	
 	@Nullable String format(Object dataValue, Object[] args);

	@Nullable AtomicReference getReference(Object data);

	@Nullable ValueDescriber[] describeAll(String[] _templates);
	
}
