package com.shared.common.stats;

/**
 * A count, such as the threshold violations of a VM or group, added to in place.
 */
public class Counter {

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
