package com.torrenex.agent.transactions;

/**
 * A kind of request that a probe counts separately: an HTTP request method.
 */
public class CounterDefinition {

    private final String name;

    public CounterDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
