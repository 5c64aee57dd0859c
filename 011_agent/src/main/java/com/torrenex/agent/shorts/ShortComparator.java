package com.torrenex.agent.shorts;

import java.util.Comparator;

/**
 * A comparator of primitive shorts.
 */
@FunctionalInterface
public interface ShortComparator extends Comparator<Short> {

    int compare(short a, short b);

    @Override
    @Deprecated
    default int compare(Short a, Short b) {
        return compare(a.shortValue(), b.shortValue());
    }
}
