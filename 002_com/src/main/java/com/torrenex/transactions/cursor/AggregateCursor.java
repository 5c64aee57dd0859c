/*
 * Carries per-call-site statistics alongside a base cursor's view state. The public constructor
 * copies that state and adopts the given stats map; the protected one serves subclasses that build
 * their own map.
 */
package com.torrenex.transactions.cursor;

import com.torrenex.agent.core.remote.site.CallSite;
import com.torrenex.data.transactions.TransactionTree;

import java.util.Map;

public class AggregateCursor extends BaseTransactionCursor {

	protected Map<CallSite, CallSiteStats> callSiteStats;

	public AggregateCursor(BaseTransactionCursor cursor, Map<CallSite, CallSiteStats> callSiteStats, ViewMode mode) {
		copyFrom(cursor);
		this.callSiteStats = callSiteStats;
		setMode(mode);
	}

	protected AggregateCursor(ViewMode mode) {
		setMode(mode);
	}

	public Map<CallSite, CallSiteStats> getCallSiteStats() {
		return callSiteStats;
	}

	/**
	 * Returns itself unchanged; subclasses override it to take state from the tree and cursor.
	 */
	public AggregateCursor filter(TransactionTree tree, BaseTransactionCursor cursor) {
		return this;
	}

	public FilterType getFilterType() {
		return FilterType.ORIGIN;
	}
}
