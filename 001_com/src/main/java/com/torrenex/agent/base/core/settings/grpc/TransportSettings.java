package com.torrenex.agent.base.core.settings.grpc;

/**
 * Settings of the remote calls that the agent marks, so that the agent at the other end continues the call.
 */
public interface TransportSettings {

    boolean isRemoteAddressEnabled();

    AddressMode getAddressMode();

    /**
     * Whether the call that is being written is marked.
     */
    boolean shouldMarkCall();
}
