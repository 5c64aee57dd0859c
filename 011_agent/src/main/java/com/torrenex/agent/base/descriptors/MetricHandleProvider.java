/*
 * Exposes an EventId handle together with an int value.
 */
package com.torrenex.agent.base.descriptors;

public interface MetricHandleProvider {
	
	public EventId getHandle();
	
	public int getValue();

}
