package com.torrenex.agent.base.api.probes.annotations.label;

/**
 * How a telemetry value of a custom probe is shown.
 */
public enum FormatType {
    PLAIN, PERCENT, BYTES, TIME
}
