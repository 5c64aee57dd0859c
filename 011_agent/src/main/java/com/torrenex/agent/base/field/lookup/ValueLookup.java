/*
 * LookupSupplier that stores and loads values by an index object, either against a data object or
 * inside a FrameDataWrapper, and renders values as text; EagerFieldReader formats through it and
 * falls back to describeKey when no name is cached.
 */
package com.torrenex.agent.base.field.lookup;

import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;

import org.jetbrains.annotations.Nullable;

public interface ValueLookup extends LookupSupplier {

	void store(Object data, Object jdbcObject, Object dataValue, boolean record);

	Object loadValue(Object data, Object index);

	@Nullable Object getFieldAt(FrameDataWrapper wrapper, int index);

	void putField(Object index, FrameDataWrapper storageFrame);

	@Nullable FrameDataWrapper findWrapper(Object data);

	void update(FrameDataWrapper wrapper, Object index, Object data);

	@Nullable Object getWrapperField(FrameDataWrapper wrapper, Object index);

	@Nullable CharSequence toCharSequence(Object object);	

	@Nullable CharSequence displayText(Object object);
	
	String describeKey(Object key);	
	
}
