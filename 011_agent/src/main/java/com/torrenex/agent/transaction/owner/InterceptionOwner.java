package com.torrenex.agent.transaction.owner;

/**
 * What an interception comes from: the definition or annotation that asked for it.
 */
public interface InterceptionOwner {
}
