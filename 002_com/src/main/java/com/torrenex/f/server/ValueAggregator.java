/*
 * Reads one number for a key at a transaction cursor, from either a fetched transaction tree or
 * fetched hotspots. Each concrete aggregator fetches its data through the client session and looks
 * the key up twice, once for the requested value type and once for the count. It divides the two
 * when the value type is an average. selectValue is the shared step that maps a value type to
 * either the count or the time.
 */
package com.torrenex.f.server;

import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.server.api.ClientSession;

import java.rmi.RemoteException;

/**
 * This class is responsible for finding the value corresponding to the given key at a transaction cursor.
 */
public abstract class ValueAggregator<T> {

    /**
     * Returns null when the session yields no data, and 0 when the data holds no entry for the
     * key.
     */
    public abstract Long aggregate(ClientSession session, TransactionCursor cursor, T key, TransactionTreeValueType valueType)
            throws RemoteException;

    /**
     * AVERAGE returns the plain time here and callers divide it by the count afterwards; any other
     * type throws with the type's name.
     */
    protected long selectValue(long count, long time, TransactionTreeValueType valueType) {
        switch (valueType) {
        case COUNT:
            return count;
        case TOTAL:
        case AVERAGE:
            return time;
        default:
            throw new RuntimeException(valueType.toString());
        }
    }

    public static class TransactionAggregator extends ValueAggregator<TransactionInfo> {

        @Override
        public Long aggregate(ClientSession session, TransactionCursor cursor,
                TransactionInfo transactionInfo, TransactionTreeValueType valueType) throws RemoteException {
            TransactionTreeData data = fetchData(session, cursor);
            if (data == null) {
                return null;
            } else {
                TransactionTree transactionTree = data.getTransactionTree();
                long value = findValue(transactionTree, valueType, transactionInfo);
                long count = findValue(transactionTree, TransactionTreeValueType.COUNT, transactionInfo);
                // Dividing by max(1, count) avoids division by zero: time 900 with count 3 gives
                // 300, while a match with count 0 returns its time unchanged.
                return valueType.isAverage() ? value / Math.max(1, count) : value;
            }
        }

        protected TransactionTreeData fetchData(ClientSession session, TransactionCursor cursor) throws RemoteException {
            return session.fetchTree(cursor, true, true);
        }

        /**
         * Searches only the direct children of the tree's root, not deeper levels; the first child
         * with an equal transaction info wins, and a null tree or no match gives 0.
         */
        private long findValue(TransactionTree tree, TransactionTreeValueType valueType, TransactionInfo transactionInfo) {
            if (tree != null) {
                for (TransactionTree child : tree.children()) {
                    if (transactionInfo.equals(child.getTransactionInfo())) {
                        return selectValue(child.getCount(), child.getTime(), valueType);
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Same lookup as its parent, but fetches the tree through the two-argument fetchTree overload.
     */
    public static class RootTransactionAggregator extends TransactionAggregator {
        @Override
        protected TransactionTreeData fetchData(ClientSession session, TransactionCursor cursor) throws RemoteException {
            return session.fetchTree(cursor, true);
        }
    };

    public static class HotspotAggregator extends ValueAggregator<String> {

        private int maxDepth;

        public HotspotAggregator(int maxDepth) {
            this.maxDepth = maxDepth;
        }

        @Override
        public Long aggregate(ClientSession session, TransactionCursor cursor, String key, TransactionTreeValueType valueType)
                throws RemoteException {
            // maxDepth from the constructor is passed through to the hotspot fetch.
            ProbeHotspots hotspots = session.fetchHotspots(cursor, true, maxDepth);
            if (hotspots == null) {
                return null;
            }
            long value = findValue(hotspots, valueType, key);
            long count = findValue(hotspots, TransactionTreeValueType.COUNT, key);
            return valueType.isAverage() ? value/Math.max(1, count) : value;
        }

        private long findValue(ProbeHotspots hotspots, TransactionTreeValueType valueType, String key) {
            for (ProbeHotspots.PrimaryEntry entry : hotspots.getEntries()) {
                // A key matches either the short or the full description; the first matching entry
                // wins.
                if (key.equals(entry.getDescription()) || key.equals(entry.getFullDescription())) {
                    return selectValue(entry.getCount(), entry.getTime(), valueType);
                }
            }
            return 0;
        }
    }
}
