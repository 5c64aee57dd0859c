package com.torrenex.agent.protocol;

/**
 * The versions of the wire protocol between agent and server, oldest first.
 */
public enum ProtocolVersion {
    V1,
    V2,
    V3,
    V4,
    V5,
    V6,
    V7
}
