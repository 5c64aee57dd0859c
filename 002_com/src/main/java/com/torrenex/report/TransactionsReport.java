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
		// Durations are reported in milliseconds.
		setTimeUnit(TimeUnit.MILLISECONDS);
	}

	@Override
	protected void writeContent() throws IOException {
		for (EndUserTransaction t : sortCollection(transactions.getTransactions())) {
			writer.startObject()
				.writeString("name", t.getName())
				.writeNumber("transactionCount", t.getTransactionCount());
				if (includeTimes) {
					writer.writeNumber("transactionDuration", convertTime(t.getTransactionDuration()));
				}
				writer.writeNumber("samples", t.getSampleCount());
				if (includeTimes) {
					writer.writeNumber("duration", convertTime(t.getDuration()));
				}
				// A negative overhead means there is no value. Hierarchical output omits it, while
				// flat output writes -1 so every row keeps the column.
				if (t.getOverhead() >= 0) {
					writer.writeNumber("overhead", t.getOverhead());
				} else if (!writer.isHierarchical()) {
					writer.writeNumber("overhead", -1);
				}
			writer.endObject();
		}
	}

	@Override
	protected boolean isArrayRoot() {
		return true;
	}

}
