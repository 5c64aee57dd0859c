/*
 * Indexed extra values of an event; the int view gives 0 for anything that is not an Integer, null
 * included.
 */
package com.torrenex.agent.base.event;

public interface AdditionalData {
    Object valueAt(int i);

    default int getAdditionalInt(int i) {
        Object value = valueAt(i);
        return value instanceof Integer ? (int) value : 0;
    }

}
