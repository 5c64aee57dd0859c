package com.torrenex.agent.transport;

import com.torrenex.agent.protocol.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object written by {@link ProtocolIO}: its class name, then its own fields. An enum writes
 * its constant name instead.
 */
public interface ProtocolObject {

    void read(ProtocolContext context, DataInputStream in) throws IOException;

    void write(ProtocolContext context, DataOutputStream out) throws IOException;

    /**
     * @return the oldest protocol version whose peer knows this object.
     */
    ProtocolVersion getProtocolRequirement();
}
