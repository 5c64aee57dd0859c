package com.torrenex.agent.transfer;

/**
 * The state of one transfer that the objects read and written share; no member is used yet.
 */
public class SerializationContext {
}
