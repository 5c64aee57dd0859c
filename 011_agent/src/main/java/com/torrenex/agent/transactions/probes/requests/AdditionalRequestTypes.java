package com.torrenex.agent.transactions.probes.requests;

import com.torrenex.agent.transactions.CounterDefinition;

/**
 * The rarely used HTTP methods.
 */
public class AdditionalRequestTypes {

    private static final CounterDefinition TRACE = new CounterDefinition("TRACE");
    private static final CounterDefinition CONNECT = new CounterDefinition("CONNECT");

    public static CounterDefinition primary() {
        return TRACE;
    }

    public static CounterDefinition secondary() {
        return CONNECT;
    }
}
