/*
 * Implements MetricHandleProvider over a fixed EventId, returning that handle and forwarding
 * getValue to it.
 */
package com.torrenex.agent.base.descriptors;

public class DelegatingMetricHandleProvider implements MetricHandleProvider {
	
	private final EventId handle;
	
	public DelegatingMetricHandleProvider(EventId handle) {
		this.handle = handle;
	}

	@Override
	public EventId getHandle() {
		return handle;
	}

	@Override
	public int getValue() {
		return handle.getValue();
	}
}
