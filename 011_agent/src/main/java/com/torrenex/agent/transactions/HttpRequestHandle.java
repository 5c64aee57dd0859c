package com.torrenex.agent.transactions;

import com.torrenex.agent.tracking.Transaction;
import com.torrenex.agent.transaction.CallTreeNode;

/**
 * An HTTP request that knows the transaction that started it, so that it can be placed under that
 * transaction when it ends elsewhere.
 */
public interface HttpRequestHandle {

    Transaction getTransaction();

    /**
     * Whether the request was started by a recorded transaction.
     */
    boolean isTracked();

    void setTransaction(Transaction transaction, boolean tracked);

    /**
     * The trace of the transaction that started the request, null without one.
     */
    default CallTreeNode getCallTrace() {
        Transaction transaction = getTransaction();
        return transaction == null ? null : transaction.getCallTrace();
    }
}
