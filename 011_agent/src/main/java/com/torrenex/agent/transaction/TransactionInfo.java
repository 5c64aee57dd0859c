package com.torrenex.agent.transaction;

import com.torrenex.agent.tree.NodeInfo;

/**
 * A transaction as the recorder knows it: its name and type, and the id the recorder gave it when it
 * was interned. Equal name and type make equal infos, whatever the id.
 */
public class TransactionInfo extends NodeInfo {

    private long id;

    /**
     * An interned info with its id; it can be sampled.
     */
    public static TransactionInfo create(String name, int typeId, long id) {
        TransactionInfo info = new SampledTransactionInfo();
        info.init(name, typeId);
        info.id = id;
        return info;
    }

    /**
     * Sets name and type; returns this, so that one instance can serve as a lookup key.
     */
    public TransactionInfo init(String name, int typeId) {
        update(name, typeId);
        return this;
    }

    public int getTypeId() {
        return getType().getId();
    }

    /**
     * The id given when interned, 0 for a key that was never interned.
     */
    public long getId() {
        return id;
    }
}
