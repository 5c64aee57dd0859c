package com.torrenex.agent.base.apache5.intercept;

import com.sun.net.httpserver.HttpServer;
import com.torrenex.agent.base.callee.context.httpclient.Apache4HttpLoaderContextImpl;
import com.torrenex.agent.base.probe2.ProbeRig;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Outgoing HTTP through Apache HttpClient 4: the HTTP client probe's hooks of InternalHttpClient.doExecute,
 * HttpRequestWrapper.wrap and the connection manager's release, called as the callee calls them around a real
 * request to a local server.
 */
class HttpClientProbeTest {

    @Test
    void apacheRequestIsTimedWithItsUrlAndStatusAndCarriesTheTrackingHeader() throws Exception {
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst(HttpRecorder.WS_CS_HEADER));
            exchange.sendResponseHeaders(201, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        HttpClientProbe probe = new HttpClientProbe();
        probe.tracking(true, new boolean[1], 0);
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "HTTP client");
        ApacheHttpInterceptor hooks = probe.getUrlRecorder();
        Apache4HttpLoaderContextImpl accessor = Apache4HttpLoaderContextImpl.INSTANCE;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpHost host = new HttpHost("127.0.0.1", server.getAddress().getPort());
            HttpGet request = new HttpGet("/items/1");
            // doExecute's entry, then the exit of wrapping the request that goes out
            hooks.beforeInternalExecute(accessor, request, host);
            hooks.onSpanHeaderTransfer(accessor, request);
            try (CloseableHttpResponse response = client.execute(host, request)) {
                // doExecute's exit: the call waits for its body, which ends with the connection's release
                hooks.onResponseReturned(response, accessor);
                Object connection = accessor.getHandler(response);
                assertEquals(0, recorder.nodes.size());
                EntityUtils.consume(response.getEntity());
                hooks.releaseTrackedObject(connection);
            }
        } finally {
            server.stop(0);
        }

        assertEquals(List.of(ProbeRig.BACKEND.session.getTraceId()), received);
        assertEquals(1, recorder.nodes.size());
        HttpRecorder.RequestSpan span = (HttpRecorder.RequestSpan) recorder.nodes.get(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items/1";
        assertEquals(url, span.getUrl());
        assertEquals(201, span.getStatusCode());
        assertEquals(1, recorder.events.size());
        assertEquals(url, ProbeRig.Recorder.nameOf(recorder.events.get(0).getDescriptor()));
        assertEquals(201, recorder.events.get(0).valueAt(0));
        assertEquals("GET", recorder.events.get(0).valueAt(1));
        long[] telemetry = new long[4];
        probe.fillTelemetryData(null, telemetry);
        assertEquals(1, telemetry[0]);
        assertEquals(span.getWaitTime(), telemetry[3]);
    }
}
