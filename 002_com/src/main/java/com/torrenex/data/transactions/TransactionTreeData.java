/*
 * Carries the data for a transactions tree display: the base class receives the groups, shared
 * transaction cursor, raw data and counts, while this class keeps the tree and a final merge
 * switch that decides how group origin cursors are built.
 */
package com.torrenex.data.transactions;

import com.torrenex.transactions.cursor.AggregateCursor;
import com.torrenex.transactions.cursor.BaseTransactionCursor;
import com.torrenex.transactions.cursor.OriginCursor;
import com.torrenex.transactions.cursor.ParentPathCursor;

import java.util.Map;

/**
 * Data for a transactions tree display
 */
public class TransactionTreeData extends AbstractTransactionData
{
	private TransactionTree transactionTree;
	private final boolean mergeEnabled;

	/** Constructor */
	public TransactionTreeData(Map<TransactionTree, AggregateCursor> groupItems, BaseTransactionCursor transactionCursor,
		long[] transactionData, int transactionCount, int unparseableTransactions, TransactionTree transactionTree,
		boolean mergeEnabled, boolean entryPointsOnly)
	{
		super(groupItems, transactionCursor, transactionData, transactionCount, unparseableTransactions, entryPointsOnly);
		this.transactionTree = transactionTree;
		this.mergeEnabled = mergeEnabled;
	}

	@Override
	protected AggregateCursor createGroupOriginCursor(TransactionTree group)
	{
		BaseTransactionCursor parentCursor = transactionCursor;

		// Merging picks a ParentPathCursor built from the inherited merge policies; otherwise an
		// OriginCursor filters the same shared cursor for the group.
		AggregateCursor ret = (mergeEnabled ? new ParentPathCursor(mergePolicies) : new OriginCursor()).filter(group,
			parentCursor);
		return ret;
	}

	public TransactionTree getTransactionTree()
	{
		return transactionTree;
	}
}
