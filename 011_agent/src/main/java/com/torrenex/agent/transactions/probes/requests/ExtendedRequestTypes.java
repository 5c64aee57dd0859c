package com.torrenex.agent.transactions.probes.requests;

import com.torrenex.agent.transactions.CounterDefinition;

/**
 * Further HTTP methods of REST services.
 */
public class ExtendedRequestTypes {

    private static final CounterDefinition DELETE = new CounterDefinition("DELETE");
    private static final CounterDefinition HEAD = new CounterDefinition("HEAD");
    private static final CounterDefinition OPTIONS = new CounterDefinition("OPTIONS");
    private static final CounterDefinition PATCH = new CounterDefinition("PATCH");

    public static CounterDefinition primary() {
        return DELETE;
    }

    public static CounterDefinition secondary() {
        return HEAD;
    }

    public static CounterDefinition tertiary() {
        return OPTIONS;
    }

    public static CounterDefinition quaternary() {
        return PATCH;
    }
}
