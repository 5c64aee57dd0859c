/*
 * Writes end-user transactions as a root array, one object per transaction with name, counts,
 * optional durations and overhead. The constructor sets the time unit to milliseconds for the
 * times converted below.
 */
package com.torrenex.report;

import com.torrenex.agent.enduser.EndUserTransaction;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.report.writer.ReportBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TransactionsReport extends ReportBuilder<TransactionsReport> {

	private final EndUserData transactions;

	public TransactionsReport(EndUserData transactions) {
		super("transactions");
		this.transactions = transactions;
		setTimeUnit(TimeUnit.MILLISECONDS);
	}

	@Override
	protected void writeContent() throws IOException {
		for (EndUserTransaction t : sortCollection(transactions.getTransactions())) {
			writer.beginObject()
				.writeNamedString("name", t.getName())
				.writeNamedLong("transactionCount", t.getTransactionCount());
				if (includeTimes) {
					writer.writeNamedLong("transactionDuration", convertTime(t.getTransactionDuration()));
				}
				writer.writeNamedLong("samples", t.getSampleCount());
				if (includeTimes) {
					writer.writeNamedLong("duration", convertTime(t.getDuration()));
				}
				// A negative overhead is left out in hierarchical output and written as -1 in flat
				// output, so every flat row has an overhead column.
				if (t.getOverhead() >= 0) {
					writer.writeNamedLong("overhead", t.getOverhead());
				} else if (!writer.isHierarchical()) {
					writer.writeNamedLong("overhead", -1);
				}
			writer.endObject();
		}
	}

	@Override
	protected boolean isArrayRoot() {
		return true;
	}

}
