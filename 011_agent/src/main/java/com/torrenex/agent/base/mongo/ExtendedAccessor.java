package com.torrenex.agent.base.mongo;

/**
 * Extended lookups. Size is a boxed Integer rather than an int.
 */
public interface ExtendedAccessor extends DataAccessor {
	
	String getExtendedName(Object input);

	Integer getExtendedSize(Object input);
	
	Object getExtendedValue(Object input);

	Object getExtendedMeta(Object input);

	Object getExtendedRef(Object input);

	Object getExtendedItem(Object input);

	String getExtendedKey(Object input);

}
