/*
 * Selects whether Kafka hotspot names come from the record's topic or a script; each constant
 * carries the label used in stored settings.
 */
package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.EnumLabels;

public enum HotspotNameType {
    TOPIC("topic"),
    SCRIPT("script");

    private final String value;

    /**
     * Exact, case-sensitive label match; null, empty or unknown names return defaultType.
     */
    public static HotspotNameType fromName(String name, HotspotNameType defaultType) {
        HotspotNameType[] types = values();

        for (HotspotNameType value : types) {
            if ( value.value.equals(name) ) {
                return value;
            }
        }

        return defaultType;
    }

    HotspotNameType(String name) {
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
