/*
 * Lists the three measures a transaction view can use as its primary measure; toString returns the
 * display label rather than the constant name.
 */
package com.torrenex.data.user.viewsettings;

public enum TransactionPrimaryMeasure {
	AVERAGE_TIME("Average time"), COUNT("Invocations"), TOTAL_TIME("Total time");

	private final String label;

	private TransactionPrimaryMeasure(final String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

}
