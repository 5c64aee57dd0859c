package com.shared.common.stats;

import java.io.Serializable;

/**
 * A count, such as the threshold violations of a VM or group, added to in place.
 */
public class Counter implements Serializable {

    public int count;

    public Counter() {
    }

    public Counter(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
