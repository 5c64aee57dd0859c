package com.torrenex.agent.base.util.stack;

/**
 * A stack of long values.
 */
public interface Accumulator {

    void push(long value);

    /**
     * Takes the top value, or returns the default when the stack is empty.
     */
    long pop(long defaultValue);
}
