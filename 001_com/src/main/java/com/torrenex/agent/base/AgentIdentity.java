package com.torrenex.agent.base;

import java.security.SecureRandom;

/**
 * The random identity of this agent, which the agents of two VMs exchange over a remote call.
 */
public class AgentIdentity {

    public static final long instanceId = new SecureRandom().nextLong();

    public static long currentId() {
        return instanceId;
    }
}
