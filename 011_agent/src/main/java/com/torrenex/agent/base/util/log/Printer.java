package com.torrenex.agent.base.util.log;

/**
 * Prints the progress messages of an agent operation, such as a heap dump.
 */
public interface Printer {
    void println(String s);
}
