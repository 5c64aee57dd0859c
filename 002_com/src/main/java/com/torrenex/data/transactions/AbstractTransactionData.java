package com.torrenex.data.transactions;

import com.torrenex.transactions.cursor.AggregateCursor;
import com.torrenex.transactions.cursor.BaseTransactionCursor;

import java.io.Serializable;
import java.util.Map;

/**
 * Data built from the transaction trees of a cursor: the cursor, the times of the data that went into it
 * and the granule range they cover, and the cursors that lead from its remote nodes to the calling VMs'
 * transactions.
 */
public abstract class AbstractTransactionData implements Serializable {

	private final Map<TransactionTree, AggregateCursor> groupItems;
	protected final BaseTransactionCursor transactionCursor;
	private final long[] times;
	private final int rangeStart;
	private final int rangeEnd;
	/**
	 * Set where the nodes were merged regardless of their policy, so the cursors made here ignore it too.
	 */
	protected final boolean mergePolicies;

	protected AbstractTransactionData(Map<TransactionTree, AggregateCursor> groupItems, BaseTransactionCursor transactionCursor,
			long[] times, int rangeStart, int rangeEnd, boolean mergePolicies) {
		this.groupItems = groupItems;
		this.transactionCursor = transactionCursor;
		this.times = times;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.mergePolicies = mergePolicies;
	}

	/**
	 * A cursor that narrows the cursor of this data to the origin of the calls at the node.
	 */
	protected abstract AggregateCursor createGroupOriginCursor(TransactionTree group);

	/**
	 * The calls that came in at a remote node, by their call sites; null for other nodes.
	 */
	public AggregateCursor getGroupCursor(TransactionTree group) {
		return groupItems.get(group);
	}

	/**
	 * The calls that came in from the origin of a remote node, wherever they came in, by their call sites.
	 */
	public AggregateCursor getOriginCursor(TransactionTree group) {
		return createGroupOriginCursor(group);
	}
}
