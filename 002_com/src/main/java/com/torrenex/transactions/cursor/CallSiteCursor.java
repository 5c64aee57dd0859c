/*
 * Narrows a base cursor to a set of call sites: it copies the cursor's state and picks GROUP mode
 * when the source was grouped, otherwise SINGLE.
 */
package com.torrenex.transactions.cursor;

import com.torrenex.agent.core.remote.site.CallSite;

import java.util.Collection;

public class CallSiteCursor extends BaseTransactionCursor {

	private Collection<CallSite> callSites;

	public CallSiteCursor(BaseTransactionCursor cursor, Collection<CallSite> callSites) {
		copyFrom(cursor);
		setMode(isGrouped() ? ViewMode.GROUP : ViewMode.SINGLE);
		this.callSites = callSites;
	}

	public Collection<CallSite> getCallSites() {
		return callSites;
	}

	public FilterType getFilterType() {
		return FilterType.CALL_SITE;
	}
}
