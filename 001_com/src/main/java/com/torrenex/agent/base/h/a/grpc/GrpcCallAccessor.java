package com.torrenex.agent.base.h.a.grpc;

/** Accessor to operate with gRPC classes. */
public interface GrpcCallAccessor {
    /** Internal name of the client call listener class. */
    String CLIENT_CALL_LISTENER_CLASS = "com/torrenex/agent/base/callee/GrpcClientCallListener";
    /** Internal name of the server stream class. */
    String SERVER_STREAM_CLASS = "com/torrenex/agent/base/callee/GrpcServerStream";

    /**
     * Attaches the payload to a gRPC class.
     * @param instance       an instance.
     * @param payload        a payload.
     * @return a wrapped instance.
     */
    Object attachPayload(Object instance, Object payload);

    /**
     * Attaches the payload to a gRPC response class.
     * @param instance       an instance.
     * @param payload        a payload.
     * @return a wrapped instance.
     */
    Object attachResponsePayload(Object instance, Object payload);

    /**
     * Attaches the call name to a gRPC response class.
     * @param instance       an instance.
     * @param callName       a call name.
     * @return a wrapped instance.
     */
    Object attachCallName(Object instance, String callName);

    /**
     * Extracts a request name from an arguments.
     * @param callArguments a call arguments.
     * @return the request name.
     */
    String extractRequestName(Object callArguments);

    /**
     * Extracts a request name from a response arguments.
     * @param responseArguments a call response arguments.
     * @return the request name.
     */
    String extractResponseName(Object responseArguments);

    /**
     * Retrieves a remote tracking id from a gRPC instance.
     * @param instance       an instance.
     * @return the remote tracking id.
     */
    String getRemoteTrackingId(Object instance);

}
