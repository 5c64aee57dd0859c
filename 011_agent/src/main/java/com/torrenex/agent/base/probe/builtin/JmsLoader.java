package com.torrenex.agent.base.probe.builtin;

/**
 * The JMS message accessors of the JMS probe.
 */
public class JmsLoader {

    /**
     * Reads the destination of a message of one JMS API (javax or jakarta) by reflection.
     */
    public interface Context {
        Object extractJmsDestination(Object message);
    }
}
