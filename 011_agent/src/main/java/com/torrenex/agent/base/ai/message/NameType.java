/*
 * Two ways of naming AI requests, each with a stable label used in saved configuration. fromLabel
 * scans every constant and returns the default for an unknown or null label. toString gives
 * display text from EnumLabels rather than the stored label.
 */
package com.torrenex.agent.base.ai.message;

import com.torrenex.agent.base.EnumLabels;

public enum NameType {
    MODEL_NAME("modelName"),
    SCRIPT("script");

    private final String label;

    public static NameType fromLabel(String label, NameType defaultValue) {
        for (NameType t : values()) {
            if (t.label.equals(label)) {
                return t;
            }
        }
        return defaultValue;
    }

    NameType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return EnumLabels.labelFor(this);
    }
}
