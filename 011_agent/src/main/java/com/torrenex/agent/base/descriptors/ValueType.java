package com.torrenex.agent.base.descriptors;

/**
 * The type of an additional value of a probe event. The code goes on the wire before each value;
 * 1 is the no-value marker and 0 ends the values, so neither is a type.
 */
public enum ValueType {

    OBJECT(2), STRING(3), INTERNED_STRING(4), BOOLEAN(5), INT(6), LONG(7), FLOAT(8), DOUBLE(9), MODEL_INSTRUCTIONS(10), INT_COUNT(11);

    private final int code;

    ValueType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Integral values travel as an int.
     */
    public static boolean isIntegral(ValueType type) {
        return type == INT || type == INT_COUNT;
    }

    public static ValueType fromCode(int code) {
        for (ValueType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("No value type for code " + code);
    }
}
