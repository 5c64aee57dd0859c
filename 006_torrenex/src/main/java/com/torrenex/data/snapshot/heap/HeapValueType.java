/*
 * Names the two values a heap snapshot can chart over time, instance counts and shallow sizes.
 * Each carries the telemetry unit and scale that TimeLineValueType asks for.
 */
package com.torrenex.data.snapshot.heap;

import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.vmdata.TimeLineValueType;

public enum HeapValueType implements TimeLineValueType {
    COUNT("Instance counts", TelemetryUnit.PLAIN, 0),
    SIZE("Shallow sizes", TelemetryUnit.BYTES, 0);

    private final String label;
    private final TelemetryUnit telemetryUnit;
    private final int telemetryScale;

    /**
     * Matches the constant's name(), such as COUNT, not its label. Returns null when nothing
     * matches, instead of throwing as valueOf does.
     */
    public static HeapValueType getByName(String name) {
        for (HeapValueType heapValueType : values()) {
            if (heapValueType.name().equals(name)) {
                return heapValueType;
            }
        }

        return null;
    }

    HeapValueType(String label, TelemetryUnit telemetryUnit, int telemetryScale) {
        this.label = label;
        this.telemetryUnit = telemetryUnit;
        this.telemetryScale = telemetryScale;
    }

    @Override
    public TelemetryUnit getTelemetryUnit() {
        return telemetryUnit;
    }

    @Override
    public int getTelemetryScale() {
        return telemetryScale;
    }

    @Override
    public String toString() {
        return label;
    }
}
