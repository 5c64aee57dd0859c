package com.torrenex.agent.transactions.probes.requests;

import com.torrenex.agent.transactions.CounterDefinition;

/**
 * The HTTP methods of most requests.
 */
public class BasicRequestTypes {

    private static final CounterDefinition GET = new CounterDefinition("GET");
    private static final CounterDefinition POST = new CounterDefinition("POST");
    private static final CounterDefinition PUT = new CounterDefinition("PUT");

    public static CounterDefinition primary() {
        return GET;
    }

    public static CounterDefinition secondary() {
        return POST;
    }

    public static CounterDefinition tertiary() {
        return PUT;
    }
}
