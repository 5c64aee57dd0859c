package com.torrenex.agent.base.grpc;

import com.torrenex.agent.base.callee.context.rpc.GrpcContextImpl;
import com.torrenex.agent.base.probe2.ProbeRig;
import com.torrenex.agent.core.probe.ProbeState;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.internal.ServerStream;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * gRPC through the gRPC probe's hooks, with gRPC's own metadata and status: the client's call carries the
 * tracking header of its transaction, and the server's call, which reads it, is timed until its stream closes
 * and recorded with its status.
 */
class GrpcInterceptorTest {
    private static final Metadata.Key<String> TRACKING = Metadata.Key.of("x-ejt-grpc", Metadata.ASCII_STRING_MARSHALLER);

    @Test
    void clientCallCarriesTheTrackingHeaderAndServerCallIsRecordedWithItsStatus() {
        GrpcInterceptor probe = new GrpcInterceptor();
        probe.tracking(true, new boolean[1], 0);
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "gRPC");
        GrpcConfiguration config = new GrpcConfiguration();
        config.setRecordServer(true);
        probe.setConfiguration(config, ProbeState.UNCHANGED, false);
        GrpcContextImpl carrier = GrpcContextImpl.INSTANCE;

        // the client call's start: the transaction is opened, then the headers go out with its tracking id
        probe.startClientTracking(carrier, new Object(), null);
        Metadata sent = (Metadata) probe.injectContext(carrier, new Metadata());
        probe.resumeTracking();
        assertEquals(ProbeRig.BACKEND.transaction.getTraceId(), sent.get(TRACKING));

        // the server's stream for the call, then its close with the call's status
        List<Status> closed = new ArrayList<>();
        ServerStream stream = (ServerStream) Proxy.newProxyInstance(ServerStream.class.getClassLoader(), new Class<?>[] {ServerStream.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        closed.add((Status) args[0]);
                    }
                    return null;
                });
        ServerStream traced = (ServerStream) probe.startServerCall(carrier, stream, "shop.Orders/Get", sent);
        Status status = Status.NOT_FOUND.withDescription("no order 7");
        probe.recordCallCompletion(carrier, traced, status);
        traced.close(status, new Metadata());

        assertEquals(List.of(status), closed);
        assertEquals(0, recorder.nodes.size());
        assertEquals(1, recorder.events.size());
        assertEquals("shop.Orders/Get (NOT_FOUND: no order 7)", ProbeRig.Recorder.nameOf(recorder.events.get(0).getDescriptor()));
    }
}
