/*
 * Holds the result of sampling: a call tree plus a collection of payloads, and an optional text
 * detail about the transaction that is set after construction. The three string constants are
 * fixed labels kept here for other code to use.
 */
package com.torrenex.data.sampling;

import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.calltree.CallTreeNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class SampleData implements Serializable {
    public static final String BELOW_SAMPLING_THRESHOLD = "Transaction duration below sampling threshold";
    public static final String FULLY_FILTERED_METHODS = "Time in fully filtered methods";
    public static final String POLICY_VIOLATION = "Unsampled time before policy violation";
    private CallTreeNode tree;
    private Collection<Payload> payloads;
    private String transactionDetail;

    public SampleData(CallTreeNode tree, Collection<Payload> payloads) {
        this.tree = tree;
        this.payloads = payloads;
    }

    /**
     * Starts with an empty root node and an empty ArrayList, so getTree and getPayloads are
     * non-null for objects built this way.
     */
    public SampleData() {
        this(new CallTreeNode(), new ArrayList<>());
    }

    /**
     * Returns the stored collection itself, so callers adding to it change this object.
     */
    public Collection<Payload> getPayloads() {
        return payloads;
    }

    public CallTreeNode getTree() {
        return tree;
    }

    public void setTransactionDetail(String transactionDetail) {
        this.transactionDetail = transactionDetail;
    }

    public String getTransactionDetail() {
        return transactionDetail;
    }

    @Override
    public String toString() {
        return "SampleData{" +
                "tree=" + tree +
                ", payloads=" + payloads +
                '}';
    }

}
