package com.torrenex.agent.enduser;

import java.io.Serializable;

/**
 * What end users saw of one page: the server transactions it caused and their time, and the measured
 * page loads and their time.
 */
public class EndUserTransaction implements Serializable, Comparable<EndUserTransaction> {

	private final String name;
	private long transactionCount;
	private long transactionDuration;
	private long sampleCount;
	private long duration;

	public EndUserTransaction(String name, long transactionCount, long transactionDuration, long sampleCount, long duration) {
		this.name = name;
		this.transactionCount = transactionCount;
		this.transactionDuration = transactionDuration;
		this.sampleCount = sampleCount;
		this.duration = duration;
	}

	/**
	 * Adds the counts and times of the same page from another VM or time.
	 */
	public void add(EndUserTransaction other) {
		transactionCount += other.transactionCount;
		transactionDuration += other.transactionDuration;
		sampleCount += other.sampleCount;
		duration += other.duration;
	}

	public String getName() {
		return name;
	}

	public long getTransactionCount() {
		return transactionCount;
	}

	public long getTransactionDuration() {
		return transactionDuration;
	}

	public long getSampleCount() {
		return sampleCount;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * The time that a page load took on average, 0 without page loads.
	 */
	public long getAverageLoadTime() {
		return sampleCount == 0 ? 0 : duration / sampleCount;
	}

	/**
	 * The share in percent of the average page load that is not spent in the server's transactions,
	 * or -1 when there are no page loads or no transactions to tell it from.
	 */
	public long getOverhead() {
		if (sampleCount == 0 || transactionCount == 0 || duration == 0) {
			return -1;
		}
		double averageLoad = (double) duration / sampleCount;
		return Math.round((averageLoad - (double) transactionDuration / transactionCount) * 100 / averageLoad);
	}

	@Override
	public int compareTo(EndUserTransaction o) {
		return name.compareTo(o.name);
	}
}
