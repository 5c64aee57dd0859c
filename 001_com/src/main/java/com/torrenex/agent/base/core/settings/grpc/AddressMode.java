package com.torrenex.agent.base.core.settings.grpc;

/**
 * How the remote address of a call is named: by its host, or by host and port.
 */
public enum AddressMode {
    IP, IP_PORT
}
