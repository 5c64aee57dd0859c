/*
 * Serves canned sampling data for a demo: five time cursors with prebuilt call trees and payload
 * metrics, nested sets of transaction names per source, and a 30-day hourly histogram. All of it
 * is built once in the constructor, except in getTraceTree, which builds a fresh tree whose shape
 * depends on the requested span. Cursors are kept in insertion order, newest first, and
 * getAdjacentCursor walks them by reversing that order.
 */
package com.torrenex.demo.data;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.transactions.navigation.Direction;
import com.torrenex.data.base.Interval;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.sampling.SampleTransactionNameSource;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class SampleDataProvider {
    private DemoContext context;
    private LinkedHashMap<SampleCursor, SampleData> cursorData = new LinkedHashMap<>();
    private Map<SampleTransactionNameSource, Set<TransactionInfo>> transactionsBySource = new HashMap<>();
    private SampleHistogramData histogram;

    public SampleDataProvider(DemoContext context) {
        this.context = context;
        populate();
    }

    private void populate() {
        long time = context.getCurrentTime();

        for (int i=0; i<5;++i) {
            // Cursor i sits i+1 ten-minute extents before the current time, so the first one
            // inserted is the newest.
            TimeCursor cursor = new TimeCursor(time - (i+1)* TransactionTreeInterval.TEN_MINUTE.getTimeExtent(), true);
            SampleData sampleData = new SampleData(buildTraceTree(i), buildMetrics(i));
            cursorData.put(cursor, sampleData);
        }
        Set<TransactionInfo> transactions = new HashSet<>();
        transactions.add(new TransactionInfo("Request 1", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 2", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 3", TransactionType.WEB));
        // Copies are stored so the later additions leave this set at three names; the sets hold 3,
        // 6 and 9 names for LAST_HOUR, LAST_DAY and SAMPLED.
        transactionsBySource.put(SampleTransactionNameSource.LAST_HOUR, new HashSet<>(transactions));
        transactions.add(new TransactionInfo("Request 4", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 5", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 6", TransactionType.WEB));
        transactionsBySource.put(SampleTransactionNameSource.LAST_DAY, new HashSet<>(transactions));
        transactions.add(new TransactionInfo("Request 7", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 8", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 9", TransactionType.WEB));
        transactionsBySource.put(SampleTransactionNameSource.SAMPLED, new HashSet<>(transactions));
        histogram = new SampleHistogramData(Interval.HOUR);
        List<SampleHistogramData.Entry> entries = histogram.getEntries();
        long to = context.getCurrentTime();
        Random random = context.getRandom();
        // hourly entries for the last 30 days
        for (long h=to - 30L * 24 * 3600000; h < to; h += 3600000) {
            entries.add(new SampleHistogramData.Entry(h, h +3600000,random.nextInt(30)));
        }
    }

    private Collection<Payload> buildMetrics(int t) {
        List<Payload> metrics = new ArrayList<>();
        for (int i=0; i<4; ++i) {
            // Times grow with the cursor index t and position i: for t = 0, i = 3 the time is
            // 10000 * 1 * 4 * 1000 = 40,000,000. Counts fall from 10 to 7, the server alternates
            // between 1 and 2, and only the first two carry an other server.
            metrics.add(createMetric(-1, context.getSqlStatement(i), 10000L * (t+1) * (i+1) * 1000, 10-i, "JDBC server " + (1+ (i % 2)), i < 2 ? "Other server" : null));
        }
        for (int i=0; i<4; ++i) {
            metrics.add(createMetric(-3, "[Search] name"+i, 10000L * (t+1) * (i+1) * 1000, 10-i, "", i < 2 ? "Other server" : null));
        }
        for (int i=0; i<4; ++i) {
            long time = 10000L*(t+1)* (i + 1);
            // Each parent gets two children taking 80% and 10% of its time; for t = 0, i = 0 the
            // parent's 10,000,000 gives children of 8,000,000 and 1,000,000.
            Payload m = createMetric(-14, "select Customer c where c.name=:name and c.type="+i, time * 1000, 10-i, "", i < 2 ? "Other server" : null);
            m.addChild(createMetric(-1, "SELECT * from CUSTOMER where CUSTOMER.NAME=$1", (long)(0.8*time)*1000, 10-i, "", null));
            m.addChild(createMetric(-1, "SELECT lastId() from CUSTOMER", (long)(0.1*time)*1000, 10-i, "", null));
            metrics.add(m);
        }
        return metrics;
    }

    private Payload createMetric(int type, String value, long timeMicros, long count, String entityName, String otherServer) {
        Payload metric = new Payload();
        metric.set(type, value, timeMicros, count, entityName);
        metric.setOtherServer(otherServer);
        return metric;
    }

    private CallTreeNode buildTraceTree(int t) {
        CallTreeNode root = new CallTreeNode();
        // Only t = 1 adds this extra top-level node and, in buildBranch, the remote subtree.
        if (t == 1) {
            addChildNode(root, ".policy_detection", null, 2, 1);
        }
        buildBranch(root, t, 1);
        buildBranch(root, t, 2);
        buildBranch(root, t, 3);
        return root;
    }

    private void buildBranch(CallTreeNode root, int t, int base) {
        // Under a1 go b1 and a ClassC leaf; under b1 go an optional remote subtree and a chain of
        // 101 nested ClassA nodes.
        CallTreeNode a1 = addChildNode(root, "ClassA", "method "+base, t, base);
        CallTreeNode b1 = addChildNode(a1, "ClassB", "method" + base, t, base);

        if (t == 1) {
            CallTreeNode remote = addChildNode(b1, ".remote_vm", "Another VM", 2, base);
            // Recursing with t = 2 bounds the depth, since only t = 1 adds another remote node.
            buildBranch(remote, 2, base);
        }
        addChildNode(a1, "ClassC", "method" + base, t, base);
        CallTreeNode       c = addChildNode(b1, "ClassA", "otherMethod", base, base);
        // Each link is a child of the previous one, which gives a deep path. Its t value rises
        // along the chain, so node times shrink: with base 1, otherMethod gets 100 * extent / 2
        // and the first link gets 100 * extent / 3.
        for (int i=0; i<100;++i) {
            c = addChildNode(c, "ClassA", "long chain " + (i), base+i+1, base);
        }
    }

    private CallTreeNode addChildNode(CallTreeNode parent, String className, String methodName, int t, int incrementTimeBy) {
        CallTreeNode child = new CallTreeNode(parent, className, methodName, 0);
        parent.add(child);
        // Multiplies before dividing in long arithmetic, so only the final division truncates.
        child.addTime(100L * TransactionTreeInterval.MINUTE.getTimeExtent() *incrementTimeBy / (t+1));
        return child;
    }

    public Set<TransactionInfo> getTransactionsBySource(SampleTransactionNameSource source) {
        return transactionsBySource.get(source);
    }

    public CallTreeNode getTraceTree(long from, long to) {
        // The number of whole days in the span selects the tree: less than one day gives t = 0,
        // and from one day up to just under two gives t = 1 with the remote nodes.
        return buildTraceTree((int)((to-from)/86400000L));
    }

    public SampleHistogramData getHistogram() {
        return histogram;
    }

    public SampleCursor getFirstCursor() {
        // populate always inserts five cursors, so next() finds the newest one.
        return cursorData.keySet().iterator().next();
    }

    public SampleCursor getAdjacentCursor(SampleCursor cursor, Direction direction) {
        // Reversed to oldest-first: NEXT from the newest cursor and PREVIOUS from the oldest
        // return null, as does either direction for a cursor that is not in the map.
        List<SampleCursor> cursors = new ArrayList<>(cursorData.keySet());
        Collections.reverse(cursors);
        int index = cursors.indexOf(cursor);
        switch (direction) {
        case NEXT:
            if (index < 0 || index == cursors.size()-1)
                return null;
            break;
        case PREVIOUS:
            if (index <= 0)
                return null;
            break;
        }
        return cursors.get(index + direction.getOffset());
    }

    public SampleData getData(SampleCursor cursor) {
        return cursorData.get(cursor);
    }

    /**
     * Identity rests on the time alone; equals and hashCode ignore dataAvailable, so any
     * TimeCursor with a matching time finds the same data.
     */
    private static class TimeCursor implements SampleCursor {
        private long time;
        private boolean dataAvailable;

        public TimeCursor(long time, boolean dataAvailable) {
            this.time = time;
            this.dataAvailable = dataAvailable;
        }

        @Override
        public boolean isDataAvailable() {
            return dataAvailable;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeCursor that = (TimeCursor) o;

            return (time == that.time);
        }

        @Override
        public int hashCode() {
            return Long.hashCode(time);
        }

    }
}
