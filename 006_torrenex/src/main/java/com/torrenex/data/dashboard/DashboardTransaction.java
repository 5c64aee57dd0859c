/*
 * Per-transaction dashboard counters, identified by name and transaction type. Classified calls,
 * overdue calls and time spent accumulate through count, countOverdue and add, and getCount reads
 * one bucket per policy event type. Equality and hashing use only the name and the type, so two
 * instances with different counts are equal. Calling setName on an instance already stored in a
 * hash-based collection changes its hash.
 */
package com.torrenex.data.dashboard;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.transaction.TransactionClassifier;

import java.util.Objects;

public class DashboardTransaction extends TransactionCount {

	private String name;
	private final TransactionType transactionType;


	public DashboardTransaction(String name, TransactionType transactionType) {
		this.name = name;
		this.transactionType = transactionType;
	}


	public String getName() {
		return name;
	}


	public TransactionType getTransactionType() {
		return transactionType;
	}


	public void setName(String name) {
		this.name = name;
	}


	/**
	 * Merges another count field by field without resetting anything, so adding the same count
	 * twice doubles its values.
	 */
	public void add(TransactionCount count) {
		this.normal += count.normal;
		this.slow += count.slow;
		this.verySlow += count.verySlow;
		this.error += count.error;
		this.overdue += count.overdue;
		this.time += count.time;
	}


	@Override
	public String toString() {
		return "DashboardTransaction{" +
			 "name='" + name + '\'' +
			 "} " + super.toString();
	}


	public void countOverdue(long overdueCount) {
		overdue += overdueCount;
	}


	/**
	 * Time is added whatever the classification, while the count goes only to the matching bucket;
	 * for example count(SLOW, 3, 120) adds 3 to slow and 120 to time.
	 */
	public void count(TransactionClassifier.Classification type, long count, long timeSpent) {
		time += timeSpent;
		switch (type) {

			case NORMAL:
				this.normal += count;
				break;
			case SLOW:
				slow += count;
				break;
			case VERY_SLOW:
				verySlow += count;
				break;
			case ERROR:
				error += count;
				break;
		}
	}


	/**
	 * Returns the summed up counting for a specified {@link PolicyEventType}
	 */
	public long getCount(PolicyEventType eventType) {

		// This switch has no default, so a constant added to PolicyEventType stops this from
		// compiling until it gets its own case.
		return switch (eventType) {
			case ERROR -> error;
			case OVERDUE -> overdue;
			case VERY_SLOW -> verySlow;
			case SLOW -> slow;
			case NORMAL -> normal;
		};
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		DashboardTransaction that = (DashboardTransaction) o;

		if (!Objects.equals(name, that.name)) {
			return false;
		}
		if (transactionType != that.transactionType) {
			return false;
		}

		return true;
	}


	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
		return result;
	}
}
