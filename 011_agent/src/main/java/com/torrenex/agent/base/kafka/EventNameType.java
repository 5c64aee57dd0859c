/*
 * Selects whether Kafka event names come from the hotspot name or a script; each constant carries
 * the label used in stored settings.
 */
package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.EnumLabels;

public enum EventNameType {
    HOTSPOT("hotspot"),
    SCRIPT("script");

    private final String value;

    /**
     * Exact, case-sensitive label match; null, empty or unknown names return defaultType.
     */
    public static EventNameType fromName(String name, EventNameType defaultType) {
        EventNameType[] types = values();

        for (EventNameType value : types) {
            if ( value.value.equals(name) ) {
                return value;
            }
        }

        return defaultType;
    }

    EventNameType(String name) {
        this.value = name;
    }

    public String getName() {
        return this.value;
    }

    @Override
    public String toString() {
        return EnumLabels.labelFor(this);
    }
}
