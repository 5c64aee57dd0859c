package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.descriptors.FlagCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Recording and telemetry settings given for a probe name before a probe of that name is
 * registered (or for "builtin.AllCustom", every custom probe registered later). A probe reads them
 * when it registers.
 */
public class PendingProbeSettings {
    public static final PendingProbeSettings INSTANCE = new PendingProbeSettings();
    public static final String ALL_CUSTOM = "builtin.AllCustom";

    public static class Recording {
        public final boolean included;
        public final boolean detailed;

        Recording(boolean included, boolean detailed) {
            this.included = included;
            this.detailed = detailed;
        }
    }

    public static class Telemetry {
        public final FlagCodes flag;
        public final boolean enabled;
        public final boolean finished;

        Telemetry(FlagCodes flag, boolean enabled, boolean finished) {
            this.flag = flag;
            this.enabled = enabled;
            this.finished = finished;
        }
    }

    private final Map<String, Recording> recordings = new HashMap<>();
    private final Map<String, Map<FlagCodes, Telemetry>> telemetries = new HashMap<>();

    /**
     * @param replace whether the setting replaces a stored one; otherwise a stored one is kept.
     */
    public synchronized void storeRecording(String name, boolean included, boolean detailed, boolean replace) {
        if (replace || !recordings.containsKey(name)) {
            recordings.put(name, new Recording(included, detailed));
        }
    }

    public synchronized void storeTelemetry(String name, FlagCodes flag, boolean enabled, boolean finished) {
        telemetries.computeIfAbsent(name, k -> new LinkedHashMap<>()).put(flag, new Telemetry(flag, enabled, finished));
    }

    /**
     * The recording setting for the name, else the one for all custom probes, else null.
     */
    public synchronized Recording getRecording(String name) {
        Recording recording = recordings.get(name);
        return recording != null ? recording : recordings.get(ALL_CUSTOM);
    }

    public synchronized List<Telemetry> getTelemetry(String name) {
        Map<FlagCodes, Telemetry> byFlag = telemetries.get(name);
        if (byFlag == null) {
            byFlag = telemetries.get(ALL_CUSTOM);
        }
        return byFlag == null ? new ArrayList<>() : new ArrayList<>(byFlag.values());
    }

    public synchronized void flush() {
        recordings.clear();
        telemetries.clear();
    }
}
