package com.torrenex.agent.base.events.buffer;

/**
 * Resolves the id under which a string was written to an additional data pool
 * ahead of the records.
 */
public interface DataPoolIdProvider {
    /**
     * Pool ids handed out by the string pool start at 1, so 0 here means the string was not
     * pooled.
     */
    DataPoolIdProvider NO_POOL = s -> 0;

    /**
     * Called while records are written, after the pool strings have already gone out.
     */
    int getAdditionalDataPoolId(String message);
}
