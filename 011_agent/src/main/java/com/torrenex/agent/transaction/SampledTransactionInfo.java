package com.torrenex.agent.transaction;

import java.util.Random;

/**
 * An interned transaction that can be picked as a sample: it sums the calls and time that each
 * harvest finds for it, and a harvest may pick it for the next period.
 */
public class SampledTransactionInfo extends TransactionInfo {

    /**
     * The least time between two samples of one transaction: a minute.
     */
    private static final long SAMPLE_DISTANCE_NANOS = 60L * 1000 * 1000 * 1000;

    private long count;
    private long time;
    private boolean sampled;
    private long lastSampleNanos = Long.MIN_VALUE;

    public synchronized void addStats(long count, long time) {
        this.count += count;
        this.time += time;
    }

    /**
     * Clears the sums and the sample pick of the period that ended.
     */
    public synchronized void resetStats() {
        count = 0;
        time = 0;
        sampled = false;
    }

    /**
     * Picks this transaction as a sample with an even chance, at most once a minute.
     *
     * @return true if it was picked.
     */
    public synchronized boolean trySample(long now, Random random) {
        if (lastSampleNanos != Long.MIN_VALUE && now - lastSampleNanos < SAMPLE_DISTANCE_NANOS) {
            return false;
        }
        if (!random.nextBoolean()) {
            return false;
        }
        lastSampleNanos = now;
        sampled = true;
        return true;
    }

    public synchronized boolean isSampled() {
        return sampled;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getTime() {
        return time;
    }
}
