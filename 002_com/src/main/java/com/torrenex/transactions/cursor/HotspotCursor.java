/*
 * Aggregates the payloads of one hotspot per call site. The constructor sets the origin and
 * ancestor path from the hotspot's tree node, then finds the matching primary entry to learn its
 * descriptions. During collect, addTree counts only payloads of the hotspot's type whose
 * description and server description equal those, with null matching null.
 */
package com.torrenex.transactions.cursor;

import com.torrenex.agent.core.remote.site.CallSite;
import com.torrenex.agent.payload.Payload;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionTree;

public class HotspotCursor extends ParentPathCursor {

	private int hotspotType;
	private String description;
	private String serverDescription;

	public HotspotCursor(ProbeHotspots hotspots, TransactionTree hotspotTree, BaseTransactionCursor cursor, boolean anyPolicy) {
		super(anyPolicy);
		copyFrom(cursor);
		origin = hotspotTree.getInfo();
		// Policy types are kept for every path element, and the returned node is compared by
		// identity with each entry's backtrace tree.
		TransactionTree root = collectPath(hotspotTree, false);
		for (ProbeHotspots.PrimaryEntry e : hotspots.getEntries()) {
			if (e.getBacktraceTree() == root) {
				description = e.getDescription();
				serverDescription = e.getServerDescription();
				break;
			}
		}
		this.hotspotType = hotspots.getType();
	}


	protected void addTree(CallSite callSite, TransactionTree node) {
		for (Payload p : node.getPayloads()) {
			if (p.getType() == hotspotType) {
				if (description == null ? p.getDescription() == null : description.equals(p.getDescription())) {
					if (serverDescription == null ? p.getServerDescription() == null : serverDescription.equals(p.getServerDescription())) {
						addStats(callSite, p.getCount(), p.getTime());
					}
				}
			}
		}
	}

	public AggregateCursor filter(TransactionTree tree, BaseTransactionCursor cursor) {
		// All setup happens in the constructor, so this filter step is not supported.
		throw new UnsupportedOperationException();
	}
}
