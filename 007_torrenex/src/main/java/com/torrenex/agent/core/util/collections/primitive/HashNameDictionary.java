package com.torrenex.agent.core.util.collections.primitive;

/**
 * The names of a probe table, kept in a hash table.
 */
public class HashNameDictionary implements NameDictionary {
}
