/*
 * LookupSupplier whose queries each take a data object; LazyFieldReader relies on its resolveKey,
 * formatSafe and describeKey to read fields lazily.
 */
package com.torrenex.agent.base.field.lookup;

import org.jetbrains.annotations.Nullable;

public interface CachedLookup extends LookupSupplier {

	@Nullable String lookupString(Object data);

	String describeKey(Object data);

	boolean isDefined(Object data);

	boolean isCacheable(Object data);

	boolean isResolved(Object data);

	int keyLength(Object dataValue);

}
