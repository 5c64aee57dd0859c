/*
 * Declares an argument set that takes a values array and reports a count.
 */
package com.torrenex.agent.probe2;

public interface Arguments {
    Arguments withValues(Object[] values);

    int count();
}
