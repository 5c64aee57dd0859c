package com.torrenex.agent.base.field.lookup;

import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Store-and-load access to values attached to wrappers.
 */
public interface ValueLookup extends LookupSupplier {

	void installFrameListener(Object data, Object channel, Object listener, boolean mustWrap);

	Object swapListener(Object data, Object listener);

	/**
	 * Null means the wrapper holds nothing at that index.
	 */
	@Nullable Object getStream(FrameDataWrapper wrapper, int streamId);

	void registerFrameListener(Object data, FrameDataWrapper listener);

	/**
	 * Null when no wrapper is attached to data.
	 */
	@Nullable FrameDataWrapper getFrameListener(Object data);

	void setStreamProperty(FrameDataWrapper wrapper, Object stream, Object value);

	@Nullable Object getStreamProperty(FrameDataWrapper wrapper, Object stream);

	@Nullable CharSequence getPath(Object object);	

	@Nullable CharSequence getStatus(Object object);
	
	String getRequestMethod(Object key);	
	
}
