package com.torrenex.agent.base.h.a.webservice;

import com.torrenex.agent.base.apache5.intercept.HttpRecorder;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.callee.context.web.WsLoaderContextImpl;
import com.torrenex.agent.base.probe2.ProbeRig;

import org.junit.jupiter.api.Test;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A JAX-WS client call through the web service probe's handlers: the port is named after the service it
 * was created from (read through the javax accessor), the call is recorded under the service and the
 * method, and the HTTP request that carries it gets the tracking header of the client call.
 */
class WebServiceInterceptorTest {
    public interface OrderPort {
        String place(String order);
    }

    @Test
    void clientCallIsNamedByItsServiceAndTracked() throws Exception {
        WebServiceInterceptor probe = new WebServiceInterceptor();
        probe.tracking(true, new boolean[1], 0);
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "Web Services");

        // Service.getPort(Class): the service at its entry, the created port at its exit
        Service service = Service.create(new QName("urn:shop", "OrderService"));
        Object port = Proxy.newProxyInstance(OrderPort.class.getClassLoader(), new Class<?>[] {OrderPort.class},
                (proxy, method, args) -> "ok");
        probe.setPayload(service);
        probe.bindServiceName(port, WsLoaderContextImpl.INSTANCE);

        // the port's invocation handler's invoke, and the HTTP request it sends
        Method place = OrderPort.class.getMethod("place", String.class);
        probe.beginInvocation(port.getClass(), port, place);
        Map<String, List<String>> headers = new HashMap<>();
        probe.addTrackingHeaders(headers);
        probe.afterInvocation();

        List<String> calls = new ArrayList<>();
        for (MetricsNode node : recorder.nodes) {
            calls.add(node.getDescription());
        }
        assertEquals(List.of("{urn:shop}OrderService.place"), calls);
        assertEquals(List.of(ProbeRig.BACKEND.transaction.getTraceId()), headers.get(HttpRecorder.WS_CS_HEADER));
        assertEquals(recorder.nodes, ProbeRig.BACKEND.started, "the client call completes with the call");
    }
}
