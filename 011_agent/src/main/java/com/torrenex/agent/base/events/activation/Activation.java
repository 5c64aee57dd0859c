package com.torrenex.agent.base.events.activation;

import com.torrenex.agent.base.probe.PendingProbeSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The recording a probe starts with when it registers, from the settings given for its name
 * before: not recording when none were given.
 */
public class Activation {
    public final boolean enabled;
    public final boolean detailed;

    private Activation(boolean enabled, boolean detailed) {
        this.enabled = enabled;
        this.detailed = detailed;
    }

    public static Activation parse(String name) {
        PendingProbeSettings.Recording recording = PendingProbeSettings.INSTANCE.getRecording(name);
        return recording == null ? new Activation(false, false) : new Activation(recording.included, recording.detailed);
    }

    public static List<LegacyControl> parseControls(String name) {
        List<LegacyControl> controls = new ArrayList<>();
        for (PendingProbeSettings.Telemetry telemetry : PendingProbeSettings.INSTANCE.getTelemetry(name)) {
            controls.add(new LegacyControl(telemetry.flag, telemetry.enabled, telemetry.finished));
        }
        return controls;
    }
}
