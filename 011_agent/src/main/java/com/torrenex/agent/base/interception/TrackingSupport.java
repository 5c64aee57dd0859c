package com.torrenex.agent.base.interception;

/**
 * The accessors of the async tracking interceptions.
 */
public class TrackingSupport {

    /**
     * An int value that travels with a coroutine context.
     */
    public interface LoaderContext {
        int getValue();

        void setValue(int value);
    }
}
