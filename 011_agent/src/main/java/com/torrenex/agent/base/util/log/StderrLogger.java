package com.torrenex.agent.base.util.log;

/**
 * A {@link Printer printer} that writes to the standard error stream.
 */
public class StderrLogger implements Printer {

    public static final StderrLogger INSTANCE = new StderrLogger();

    @Override
    public void println(String s) {
        // Each line gets a fixed prefix; the caller's string follows it unchanged.
        System.err.println("JProfiler> " + s);
    }

}
