/*
 * Builds fixed demo sampling data once, in the constructor. It holds five samples keyed by cursors
 * at ten-minute steps back from the context's current time, nested sets of transaction names per
 * name source, and an hourly histogram over the last 30 days. Each sample's call tree and payloads
 * vary with its index. Cursors are stored newest first but navigated oldest first. Call trees for
 * an interval are rebuilt on each request from the interval's length rather than read from the
 * samples.
 */
package com.torrenex.server.core.demo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.data.base.Interval;
import com.torrenex.transactions.navigation.Direction;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.sampling.SampleTransactionNameSource;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.demo.data.DemoContext;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class DemoSampleData {

    private DemoContext environment;
    /**
     * Keeps insertion order, which is newest first; getFirstCursor and getAdjacentCursor rely on
     * that order.
     */
    private LinkedHashMap<SampleCursor, SampleData> samplesByCursor = Maps.newLinkedHashMap();
    private Map<SampleTransactionNameSource, Set<TransactionInfo>> transactionNamesBySource = Maps.newHashMap();
    private SampleHistogramData histogram;

    public DemoSampleData(DemoContext environment) {
        this.environment = environment;
        initialize();
    }

    private void initialize() {
        long currentTime = environment.getCurrentTime();
        for (int i=0;i<5;i++) {
            // Sample i sits (i+1) ten-minute extents before now, so sample 0 is the newest and
            // sample 4 the oldest.
            DemoSampleCursor cursor = new DemoSampleCursor(currentTime - (i+1)*TransactionTreeInterval.TEN_MINUTE.getTimeExtent(), true);
            SampleData sample = new SampleData(createCallTree(i), createTransactions(i));
            samplesByCursor.put(cursor, sample);
        }

        Set<TransactionInfo> transactions = Sets.newHashSet();
        transactions.add(new TransactionInfo("Request 1", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 2", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 3", TransactionType.WEB));
        // Each source stores its own copy of the growing set: LAST_HOUR holds Requests 1 to 3,
        // LAST_DAY 1 to 6 and SAMPLED 1 to 9, and later additions do not reach the earlier copies.
        transactionNamesBySource.put(SampleTransactionNameSource.LAST_HOUR, Sets.newHashSet(transactions));

        transactions.add(new TransactionInfo("Request 4", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 5", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 6", TransactionType.WEB));
        transactionNamesBySource.put(SampleTransactionNameSource.LAST_DAY, Sets.newHashSet(transactions));

        transactions.add(new TransactionInfo("Request 7", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 8", TransactionType.WEB));
        transactions.add(new TransactionInfo("Request 9", TransactionType.WEB));
        transactionNamesBySource.put(SampleTransactionNameSource.SAMPLED, Sets.newHashSet(transactions));

        histogram = new SampleHistogramData(Interval.HOUR);
        List<SampleHistogramData.Entry> entries = histogram.getEntries();
        long currentTimestamp = environment.getCurrentTime();
        Random random = environment.getRandom();
        // One entry per hour over 30 days gives 720 entries, each covering [t, t+1 h) with a
        // random count from 0 to 29.
        for (long t=currentTimestamp - 30L*24*60*60*1000;t<currentTimestamp;t+=60*60*1000) {
            entries.add(new SampleHistogramData.Entry(t, t+60*60*1000, random.nextInt(30)));
        }
    }

    /**
     * Creates different transactions for the different samples, data increases with the sample index.
     */
    private Collection<Payload> createTransactions(int sampleIndex) {
        List<Payload> transactions = Lists.newArrayList();
        for (int t=0;t<4;t++) {
            // Time is 10000*(sampleIndex+1)*(t+1)*1000, so sample 2 with t = 1 gets 60000000.
            // Counts run 10, 9, 8, 7, locations alternate between "JDBC server 1" and "JDBC server
            // 2", and only t = 0 and 1 get "Other server".
            transactions.add(createTransaction(-1, environment.getSqlStatement(t),
                                               10000*(sampleIndex+1)*(t+1)*1000L, 10-t, "JDBC server "+(t%2+1), t < 2 ? "Other server" : null));
        }
        for (int t=0;t<4;t++) {
            transactions.add(createTransaction(-3, "[Search] name"+t,
                                               10000*(sampleIndex+1)*(t+1)*1000L, 10-t, "", t < 2 ? "Other server" : null));
        }
        // Each of these payloads gets two children at 80% and 10% of its duration, with the
        // parent's count and no other server.
        for (int t=0;t<4;t++) {
            long duration = 10000*(sampleIndex+1)*(t+1);
            Payload transaction = createTransaction(-14,
                                                         "select Customer c where c.name=:name and c.type="+t,
                                                         duration*1000, 10-t, "", t < 2 ? "Other server" : null);
            transaction.addChild(createTransaction(-1,
                    "SELECT * from CUSTOMER where CUSTOMER.NAME=$1",
                    (long) (0.8*duration)*1000, 10-t, "", null));
            transaction.addChild(createTransaction(-1,
                    "SELECT lastId() from CUSTOMER",
                     (long) (0.1*duration)*1000, 10-t, "", null));
            transactions.add(transaction);
        }
        return transactions;
    }

    private Payload createTransaction(int type, String description, long timeNano, long count, String location, String server) {
        Payload transaction = new Payload();
        transaction.set(type, description, timeNano, count, location);
        transaction.setOtherServer(server);
        return transaction;
    }

    private CallTreeNode createCallTree(int sampleIndex) {
        CallTreeNode root = new CallTreeNode();
        // Only sample 1 gets the extra ".policy_detection" node and, further down, a ".remote_vm"
        // branch.
        if (sampleIndex == 1) {
            addChildNode(root, ".policy_detection", null, 2, 1);
        }
        // Three branches with multiply 1, 2 and 3, so later branches carry larger times.
        addCallTreeNodes(root, sampleIndex, 1);
        addCallTreeNodes(root, sampleIndex, 2);
        addCallTreeNodes(root, sampleIndex, 3);
        return root;
    }

    /**
     * Adds different call nodes for the different samples, data increases with the sample index.
     */
    private void addCallTreeNodes(CallTreeNode root, int sampleIndex, int multiply) {
        CallTreeNode class1 = addChildNode(root, "ClassA", "method "+multiply, sampleIndex, multiply);
        CallTreeNode class2 = addChildNode(class1, "ClassB", "method"+multiply, sampleIndex, multiply);
        if (sampleIndex == 1) {
            // The nested branch is built with index 2, so the recursion stops after one level
            // instead of repeating as sample 1.
            addCallTreeNodes(addChildNode(class2, ".remote_vm", "Another VM", 2, multiply), 2, multiply);
        }
        addChildNode(class1, "ClassC", "method"+multiply, sampleIndex, multiply);
        // The innermost ClassA node uses multiply as its index, so its time does not depend on the
        // sample.
        addChildNode(class2, "ClassA", "otherMethod", multiply, multiply);
    }

    private CallTreeNode addChildNode(CallTreeNode parent, String className, String methodName, int sampleIndex, int multiply) {
        CallTreeNode child = new CallTreeNode(parent, className, methodName, 0);
        parent.add(child);
        // Time is the MINUTE extent times 100*multiply/(sampleIndex+1): multiply 2 with index 3
        // gives 50 extents.
        child.setTime(TransactionTreeInterval.MINUTE.getTimeExtent()*100L*multiply / (sampleIndex+1));
        return child;
    }


    public Set<TransactionInfo> getTransactionNames(SampleTransactionNameSource source) {
        return transactionNamesBySource.get(source);
    }

    /**
     * An interval under one day gets variant 0, and exactly one day gets variant 1 with its extra
     * nodes; the index is not capped at the five stored samples.
     */
    public CallTreeNode getCallTree(long intervalStart, long intervalEnd) {
        // one call tree variant per day of interval length
        return createCallTree((int) ((intervalEnd - intervalStart)/86400000L));
    }

    public SampleHistogramData getHistogram() {
        return histogram;
    }

    public SampleCursor getFirstCursor() {
        // Returns the first inserted cursor, which is the newest one.
        return samplesByCursor.keySet().iterator().next();
    }

    public SampleData getSampleData(SampleCursor cursor) {
        // Lookup matches by time alone, because cursor equality ignores the availability flag.
        return samplesByCursor.get(cursor);
    }

    public SampleCursor getAdjacentCursor(SampleCursor cursor, Direction direction) {
        List<SampleCursor> cursors = Lists.newArrayList(samplesByCursor.keySet());
        // Reversing puts the oldest cursor first. NEXT gives null for an unknown cursor or the
        // newest one, and PREVIOUS gives null for an unknown cursor or the oldest. Otherwise the
        // result is the cursor at the index plus the direction's offset.
        Collections.reverse(cursors);
        int index = cursors.indexOf(cursor);
        switch (direction) {
        case NEXT:
            if (index < 0 || index == cursors.size()-1) {
                return null;
            } else {
                break;
            }
        case PREVIOUS:
            if (index <= 0) {
                return null;
            } else {
                break;
            }
        default:
            break;
        }
        return cursors.get(index + direction.getOffset());
    }

    private static class DemoSampleCursor implements SampleCursor {
        private long time;
        private boolean dataAvailable;
        public DemoSampleCursor(long time, boolean dataAvailable) {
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
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            DemoSampleCursor other = (DemoSampleCursor) obj;
            if (time != other.time) {
                return false;
            }
            return true;
        }
        @Override
        public int hashCode() {
            // Folds the 64-bit time into 32 bits the same way Long.hashCode does.
            return (int) (time ^ (time >>> 32));
        }
    }
}
