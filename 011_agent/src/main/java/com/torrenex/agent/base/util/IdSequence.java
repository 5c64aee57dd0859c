package com.torrenex.agent.base.util;

/**
 * A mutable int: a counter that hands out ids, or a nesting depth.
 */
public class IdSequence {
    public int value;
}
