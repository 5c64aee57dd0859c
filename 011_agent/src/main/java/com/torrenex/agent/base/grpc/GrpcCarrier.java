/*
 * Reads and writes trace values on header, call and stream objects passed as plain Object.
 * GrpcInterceptor uses it to attach payloads, trace ids and headers, and to read remote traces,
 * error descriptions and call names.
 */
package com.torrenex.agent.base.grpc;

public interface GrpcCarrier {
    String CLIENT_LISTENER_CLASS = "com/torrenex/agent/base/callee/GrpcClientCallListener";
    String SERVER_STREAM_CLASS = "com/torrenex/agent/base/callee/GrpcServerStream";
    
    Object attachPayload(Object headers, Object payload);
    
    Object attachTraceId(Object headers, String value);
    
    Object attachHeader(Object headers, Object header);
    
    String getRemoteTrace(Object headers);
    
    String getErrorDescription(Object headers);
    
    String getRequestTrace(Object headers);
    
    String getResponseTrace(Object headers);
}
