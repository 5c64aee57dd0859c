package com.torrenex.server.api;

import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

import java.util.Set;

/**
 * Cursors over the transaction data that the server stores, and the data at a cursor. A null VM stands
 * for the root group.
 */
public interface TransactionDataService {

	TransactionCursor newCursor(VM vm, TransactionTreeInterval interval, TransactionDataType type);

	TransactionCursor seekCursor(VM vm, TransactionTreeInterval interval, TransactionDataType type, long startTime);

	TransactionCursor rebaseCursor(TransactionCursor cursor, VM vm, TransactionTreeInterval newInterval);

	TransactionCursor nextCursor(TransactionCursor cursor);

	TransactionCursor previousCursor(TransactionCursor cursor);

	TransactionTreeData getTreeData(TransactionCursor cursor, boolean showAggregate, boolean orderByTime);

	TransactionTreeData getFlatTreeData(TransactionCursor cursor, boolean showAggregate, boolean orderByTime);

	ProbeHotspots getHotspots(TransactionCursor cursor, boolean showAggregate, int probeType);

	Set<TransactionInfo> getTransactions(TransactionCursor cursor);

	EndUserData getEndUserData(TransactionCursor cursor);
}
