package com.torrenex.transactions.cursor;

import com.torrenex.agent.core.remote.site.CallSite;

import java.io.Serializable;

/**
 * The calls made from one call site and their time.
 */
public class CallSiteStats implements Serializable {

	private final CallSite callSite;
	private long count;
	private long time;

	public CallSiteStats(CallSite callSite) {
		this.callSite = callSite;
	}

	public void add(long count, long time) {
		this.count += count;
		this.time += time;
	}

	public CallSite getCallSite() {
		return callSite;
	}

	public long getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}
}
