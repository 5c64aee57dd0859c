package com.torrenex.agent.probes;

import java.util.Collection;

/**
 * A probe that defines further interceptions: the EJB invocations it tracks.
 */
public interface HasProbeDefinitions {

    Collection<? extends TorrenexEjbInvocationDefinition> getEntries();
}
