package com.torrenex.agent.base.field.lookup;

import org.jetbrains.annotations.Nullable;

public interface CachedLookup extends LookupSupplier {

	/**
	 * Callers must handle a null result.
	 */
	@Nullable String getPath(Object data);

	String getRequestMethod(Object data);

	boolean isRequest(Object data);

	boolean isResponse(Object data);

	boolean isLastContent(Object data);

	int getStatusCode(Object dataValue);

}
