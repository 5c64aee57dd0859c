/*
 * Maps the measurement kinds to fixed int codes and back.
 */
package com.torrenex.agent.base.event;

public enum EventType {

    DURATION_ONLY(1), THROUGHPUT(2), FLEXIBLE(3);

    /**
     * Cached once because values() builds a new array on every call, which each fromCode lookup
     * would otherwise repeat.
     */
    private static final EventType[] ALL = values();

    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static EventType fromCode(int code) {
        for (EventType eventType : ALL) {
            if (eventType.code == code) {
                return eventType;
            }
        }
        // no value with that code
        throw new IllegalArgumentException("No enum constant for int value " + code);
    }
}
