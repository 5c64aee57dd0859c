/*
 * Holds one int on the shared INSTANCE, which reads Integer.MIN_VALUE until setValue stores
 * another value.
 */
package com.torrenex.agent.base.callee.context.tracking;

import com.torrenex.agent.base.interception.TrackingSupport;

public class CoroutineLoaderContextImpl implements TrackingSupport.LoaderContext {

    public static final CoroutineLoaderContextImpl INSTANCE = new CoroutineLoaderContextImpl();

    private int value = Integer.MIN_VALUE;

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setValue(final int value) {
        this.value = value;
    }

}
