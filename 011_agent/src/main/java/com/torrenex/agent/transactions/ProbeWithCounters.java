package com.torrenex.agent.transactions;

import java.util.Collection;

/**
 * A probe that counts its requests by kind.
 */
public interface ProbeWithCounters {

    Collection<? extends CounterDefinition> getRequestTypes();
}
