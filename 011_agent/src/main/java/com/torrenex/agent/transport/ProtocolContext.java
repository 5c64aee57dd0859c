package com.torrenex.agent.transport;

import com.torrenex.agent.protocol.ProtocolVersion;

/**
 * The protocol version of the peer that an exchange of {@link ProtocolObject}s is with.
 */
public class ProtocolContext {
    private final ProtocolVersion peerVersion;

    public ProtocolContext(ProtocolVersion peerVersion) {
        this.peerVersion = peerVersion;
    }

    /**
     * @return <code>true</code> if the peer knows objects that require the given version.
     */
    public boolean supports(ProtocolVersion requirement) {
        return requirement.compareTo(peerVersion) <= 0;
    }
}
