package com.torrenex.agent.base;

import com.sun.net.httpserver.HttpServer;
import com.torrenex.agent.AgentVm;
import com.torrenex.agent.base.apache5.intercept.HttpClientHelper;
import com.torrenex.agent.base.apache5.intercept.HttpClientProbe;
import com.torrenex.agent.base.probe2.ProbeRig;
import com.torrenex.agent.base.probe.loading.ClassDefiner;
import com.torrenex.agent.base.util.ContextHolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JDK HttpClient timing in a VM with the agent on the boot class path, as the native library lays it out: the helper
 * that the HTTP probe defines in the platform loader wraps the body handler, the generated trusted subscriber stands
 * in for the JDK's own, and the status is reported once when the body is complete.
 */
class HttpClientTrackingIT {
    @TempDir
    Path dir;

    public static class Main {
        public static void main(String[] args) throws Exception {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(201, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            try {
                // as the HTTP probe's helper factory defines them
                String path = Agent.getAgentPath();
                String name = "com.torrenex.agent.base.JavaHttpClientHelperImpl";
                Class<?> helperClass = ClassDefiner.defineClass(name, path, ClassDefiner.definingLoader());
                ClassDefiner.defineClass(name + "$BodyHandler", path, ClassDefiner.definingLoader());
                ClassDefiner.defineClass(name + "$InitialTimeBodyHandler", path, ClassDefiner.definingLoader());
                try (JarFile jar = new JarFile(path)) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String file = entry.getName();
                        if (file.startsWith("com/torrenex/agent/base/callee/") && file.contains("BodySubscriber")) {
                            ClassDefiner.defineClass(file.substring(0, file.length() - 6).replace('/', '.'), path, ClassDefiner.definingLoader());
                        }
                    }
                }
                @SuppressWarnings("unchecked")
                HttpClientHelper<String> helper = (HttpClientHelper<String>) helperClass.getDeclaredConstructor().newInstance();
                List<String> outcomes = new ArrayList<>();
                ContextHolder<String> holder = new ContextHolder<String>() {
                    @Override
                    public void onStatus(String payload, int status) {
                        outcomes.add(payload + " " + status);
                    }

                    @Override
                    public void onError(String payload, Throwable error) {
                        outcomes.add(payload + " " + error);
                    }
                };
                @SuppressWarnings("unchecked")
                HttpResponse.BodyHandler<String> tracked = (HttpResponse.BodyHandler<String>) helper.trackBody(
                        HttpResponse.BodyHandlers.ofString(), holder, "span", true);
                AtomicReference<Object> subscriber = new AtomicReference<>();
                HttpResponse.BodyHandler<String> handler = info -> {
                    HttpResponse.BodySubscriber<String> s = tracked.apply(info);
                    subscriber.set(s);
                    return s;
                };
                URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/x");
                HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), handler);
                System.out.println("body=" + response.body());
                System.out.println("outcomes=" + outcomes);
                System.out.println("trusted=" + Class.forName("jdk.internal.net.http.ResponseSubscribers$TrustedSubscriber")
                        .isInstance(subscriber.get()));
                System.out.println("host=" + helper.getHost(HttpRequest.newBuilder(uri).build()));

                // the HTTP probe's send hook, as its callee calls it, records the request's method
                HttpClientProbe probe = new HttpClientProbe();
                probe.tracking(true, new boolean[1], 0);
                ProbeRig.Recorder recorder = ProbeRig.attach(probe, "HTTP client");
                HttpRequest post = HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString("order")).build();
                @SuppressWarnings("unchecked")
                HttpResponse.BodyHandler<String> sent = (HttpResponse.BodyHandler<String>) probe.onSend(HttpClient.class, post, HttpResponse.BodyHandlers.ofString());
                HttpClient.newHttpClient().send(post, sent);
                probe.resetFlags();
                System.out.println("method=" + recorder.events.get(0).valueAt(1));
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    void generatedTrustedSubscriberReportsTheStatus() throws Exception {
        String out = AgentVm.run(AgentVm.AGENT_JAR, "name=vm1", dir.resolve("out.txt").toFile(), AgentVm.bootLayout(), Main.class);
        assertTrue(out.contains("body=hello\n"), out);
        assertTrue(out.contains("outcomes=[span 201]\n"), out);
        assertTrue(out.contains("trusted=true\n"), out);
        assertTrue(out.contains("host=127.0.0.1\n"), out);
        assertTrue(out.contains("method=POST\n"), out);
    }
}
