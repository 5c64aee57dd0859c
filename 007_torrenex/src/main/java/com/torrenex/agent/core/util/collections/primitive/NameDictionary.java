package com.torrenex.agent.core.util.collections.primitive;

/**
 * The names of a probe table.
 */
public interface NameDictionary {
}
