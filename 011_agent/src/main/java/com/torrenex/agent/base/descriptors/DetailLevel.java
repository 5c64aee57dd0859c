package com.torrenex.agent.base.descriptors;

/**
 * The slot layout of the additional values of a flexible probe event: FULL keeps one object slot
 * per value, the others name the int and object slots they hold.
 */
public enum DetailLevel {

    FULL(0), OBJECT1(1), INT3(2), INT1_OBJECT2(3), INT2_OBJECT1(4), OBJECT1_INT2(5);

    private final int code;

    DetailLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static DetailLevel fromCode(int code) {
        for (DetailLevel level : values()) {
            if (level.code == code) {
                return level;
            }
        }
        throw new IllegalArgumentException("No detail level for code " + code);
    }

    /**
     * The layout that holds the given value types, FULL when no smaller one does.
     */
    public static DetailLevel of(java.util.List<AdditionalDataDescriptor> descriptors) {
        StringBuilder shape = new StringBuilder();
        for (AdditionalDataDescriptor descriptor : descriptors) {
            shape.append(ValueType.isIntegral(descriptor.getDataType()) ? 'I' : 'O');
        }
        switch (shape.toString()) {
            case "O": return OBJECT1;
            case "III": return INT3;
            case "IOO": return INT1_OBJECT2;
            case "IIO": return INT2_OBJECT1;
            case "OII": return OBJECT1_INT2;
            default: return FULL;
        }
    }
}
