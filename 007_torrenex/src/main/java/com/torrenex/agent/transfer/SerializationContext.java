package com.torrenex.agent.transfer;

/**
 * The state of one exchange in the wire format, handed to each {@link Transferable}.
 */
public interface SerializationContext {
}
