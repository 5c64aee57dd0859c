/*
 * Read-only view of a probe event with typed extra values from AdditionalData and a raw Comparable
 * ordering.
 */
package com.torrenex.agent.base.event;

import org.jetbrains.annotations.NotNull;

public interface ProbeEvent extends AdditionalData, Comparable {

    /**
     * MODE_NONE is the type a BaseProbeEvent starts with when none is given.
     */
    int MODE_NONE = 0x00;
    int MODE_ONE = 0x01;
    int MODE_TWO = 0x02;
    int MODE_THREE = 0x03;
    int MODE_TEN = 0x0a;

    int getType();

    Object getDescriptor();

    long getThreadId();

    long getStartTime();

    long getDuration();

    boolean isNegative();

    int getFlags();

    SecondaryEvent[] getSecondary();

    boolean isEqualTo(@NotNull ProbeEvent other);

    void setValueAt(int i, Object value);

    int getId();
}
