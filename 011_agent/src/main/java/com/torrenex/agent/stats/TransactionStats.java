package com.torrenex.agent.stats;

import com.torrenex.agent.tree.policy.PolicyType;

/**
 * The statistics of one transaction between two harvests: its calls and their time in nanoseconds
 * (total, shortest, longest), how many of them the policy judged slow, very slow or failed, the
 * warnings and errors logged in them, and the page load times that browsers reported for them.
 */
public class TransactionStats {

    private long count;
    private long totalTime;
    private long minTime = Long.MAX_VALUE;
    private long maxTime;
    private long slowCount;
    private long verySlowCount;
    private long errorCount;
    private long warnings;
    private long loggedErrors;
    private long loadCount;
    private long loadTime;

    /**
     * Adds a finished call with its duration and the policy that judged it.
     */
    public void record(long duration, PolicyType policyType) {
        count++;
        totalTime += duration;
        minTime = Math.min(minTime, duration);
        maxTime = Math.max(maxTime, duration);
        if (policyType == PolicyType.SLOW) {
            slowCount++;
        } else if (policyType == PolicyType.VERY_SLOW) {
            verySlowCount++;
        } else if (policyType == PolicyType.ERROR) {
            errorCount++;
        }
    }

    public void addLogged(long warnings, long errors) {
        this.warnings += warnings;
        this.loggedErrors += errors;
    }

    /**
     * Adds a page load time that a browser reported.
     */
    public void recordLoadTime(long nanos) {
        loadCount++;
        loadTime += nanos;
    }

    /**
     * Adds the statistics of the same transaction from another thread.
     */
    public void add(TransactionStats other) {
        count += other.count;
        totalTime += other.totalTime;
        minTime = Math.min(minTime, other.minTime);
        maxTime = Math.max(maxTime, other.maxTime);
        slowCount += other.slowCount;
        verySlowCount += other.verySlowCount;
        errorCount += other.errorCount;
        warnings += other.warnings;
        loggedErrors += other.loggedErrors;
        loadCount += other.loadCount;
        loadTime += other.loadTime;
    }

    public long getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    /**
     * The shortest call, 0 without calls.
     */
    public long getMinTime() {
        return count == 0 ? 0 : minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public long getSlowCount() {
        return slowCount;
    }

    public long getVerySlowCount() {
        return verySlowCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getWarnings() {
        return warnings;
    }

    public long getLoggedErrors() {
        return loggedErrors;
    }

    public long getLoadCount() {
        return loadCount;
    }

    public long getLoadTime() {
        return loadTime;
    }
}
