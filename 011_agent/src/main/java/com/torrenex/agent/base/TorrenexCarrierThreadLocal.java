package com.torrenex.agent.base;

import java.util.function.Supplier;

import jdk.internal.misc.CarrierThreadLocal;

/**
 * A thread local whose value belongs to the carrier thread, shared by the virtual threads that it
 * runs; the first value comes from the supplier.
 */
class TorrenexCarrierThreadLocal<T> extends CarrierThreadLocal<T> {
    private final Supplier<T> supplier;

    TorrenexCarrierThreadLocal(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    protected T initialValue() {
        return supplier.get();
    }
}
