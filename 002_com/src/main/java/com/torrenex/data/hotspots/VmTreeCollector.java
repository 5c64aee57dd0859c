/*
 * Collector that gives an OriginCursor one fresh tree for each time whose VM is included under the
 * given identifier. After the tree is filled, it passes the tree to the cursor with a namer that
 * resolves call-site names through the provider's vmDescriptions. getTree and finishTree share the
 * tree field, so finishTree depends on following its matching getTree.
 */
package com.torrenex.data.hotspots;

import com.torrenex.agent.core.remote.site.CallSite;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.server.data.VmDescriptions;
import com.torrenex.transactions.cursor.OriginCursor;

import java.sql.SQLException;

class VmTreeCollector extends VmDescriptions.TreeCollector {

	private final TransactionCursorProvider provider;
	final VmIdentifier identifier;
	TransactionTree tree;
	final OriginCursor cursor;

	VmTreeCollector(TransactionCursorProvider transactionCursorProvider, VmIdentifier identifier, OriginCursor cursor) {
		this.provider = transactionCursorProvider;
		this.identifier = identifier;
		this.cursor = cursor;
	}
	
	@Override
	public TransactionTree getTree(long time, boolean isCurrent) {
		// Reset on every call, so a skipped or unknown VM leaves nothing for finishTree to pass
		// on.
		tree = null;
		VM vm = this.provider.serverContext.getVm(time);
		if (vm != null && vm.isIncluded(identifier)) {
			tree = new TransactionTree();
		}
		return tree;
	}

	@Override
	protected void finishTree(long time, boolean isCurrent) throws SQLException {
		if (tree != null) {
			cursor.collect(new OriginCursor.OriginNamer() {
				
				@Override
				public String nameOf(CallSite info) {
					return provider.vmDescriptions.getCallSiteName(info, false);
				}
			}, tree);
		}
	}
}
