package com.torrenex.data.transactions;

import java.io.Serializable;

/**
 * A position in the stored transaction data: a VM, a data type and a time window of an interval.
 */
public interface TransactionCursor extends Serializable {

	/**
	 * How a cursor narrows the data: not at all, to the origin of remote calls, or to call sites.
	 */
	enum FilterType {
		NONE, ORIGIN, CALL_SITE
	}

	long getStartTime();

	TransactionTreeInterval getInterval();
}
