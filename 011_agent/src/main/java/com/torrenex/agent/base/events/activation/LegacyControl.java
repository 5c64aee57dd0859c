package com.torrenex.agent.base.events.activation;

import com.torrenex.agent.base.descriptors.FlagCodes;

/**
 * A telemetry setting a probe starts with: the telemetry key, whether it is on, and whether a
 * finished telemetry keeps its data once more.
 */
public class LegacyControl {
    public final FlagCodes key;
    public final boolean enabled;
    public final boolean finished;

    public LegacyControl(FlagCodes key, boolean enabled, boolean finished) {
        this.key = key;
        this.enabled = enabled;
        this.finished = finished;
    }
}
