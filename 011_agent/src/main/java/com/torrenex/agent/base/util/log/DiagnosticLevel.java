package com.torrenex.agent.base.util.log;

/**
 * The subsystems of the agent's diagnostic output. The native library reports which of them are
 * logged as a bit mask; COMMON is always logged.
 */
public enum DiagnosticLevel {
    COMMON(1),
    PROBES(2),
    USER(4);

    private final int mask;

    DiagnosticLevel(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
