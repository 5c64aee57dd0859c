package com.torrenex.agent.base.hook.reactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sun.net.httpserver.HttpServer;
import com.torrenex.agent.base.apache5.intercept.HttpClientProbe;
import com.torrenex.agent.base.apache5.intercept.HttpRecorder;
import com.torrenex.agent.base.callee.context.RxJava2LoaderContextImpl;
import com.torrenex.agent.base.callee.context.httpclient.ReactorClientLoaderContextImpl;
import com.torrenex.agent.base.probe2.ProbeRig;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableOnSubscribe;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import reactor.netty.http.client.HttpClient;

/**
 * Reactive HTTP clients in a call of the application: the HTTP client probe's reactive child, as the callee calls
 * its hooks (a supplier handed on in the call, HttpClientConnect.connect's entry) around a real Reactor Netty request
 * to a local server, and an RxJava 2 subscription source handed on in the call.
 */
class ReactiveClientTest {

	@Test
	void reactorRequestAndRxJavaSourceCarryTheCallContext() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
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
		WebClientInterceptor hooks = (WebClientInterceptor) probe.getFallbackRecorder();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items/1";
		HttpClient.ResponseReceiver<?> request = HttpClient.newConnection().get().uri(url);
		try {
			// the exchange runs later, in the context of the call that handed it on
			Supplier<Integer> exchange = hooks.wrapSupplier(HttpClient.class, () -> {
				try {
					hooks.interceptConnect(request.getClass(), ReactorClientLoaderContextImpl.INSTANCE, request);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return request.responseSingle((response, body) -> body.asString().map(text -> response.status().code())).block();
			});
			assertEquals(201, exchange.get());
			// the request is timed until its connection is let go
			for (int i = 0; i < 100 && recorder.nodes.isEmpty(); i++) {
				Thread.sleep(50);
			}
		} finally {
			server.stop(0);
		}
		assertEquals(List.of(ProbeRig.BACKEND.transaction.getTraceId()), received);
		assertEquals(1, recorder.nodes.size());
		HttpRecorder.RequestSpan span = (HttpRecorder.RequestSpan) recorder.nodes.get(0);
		assertEquals(url, span.getUrl());
		assertEquals(201, span.getStatusCode());
		assertEquals("GET", recorder.events.get(0).valueAt(1));

		// an RxJava 2 source is wrapped with the call's transaction and still emits its items
		FlowableOnSubscribe<String> source = emitter -> {
			emitter.onNext("item");
			emitter.onComplete();
		};
		Object wrapped = probe.wrapWithContext(RxJava2LoaderContextImpl.INSTANCE, source);
		assertSame(ProbeRig.BACKEND.transaction, ((FrameDataWrapper) wrapped).__ejt_getPayload());
		@SuppressWarnings("unchecked")
		FlowableOnSubscribe<String> proxy = (FlowableOnSubscribe<String>) wrapped;
		assertEquals("item", Flowable.create(proxy, BackpressureStrategy.BUFFER).blockingFirst());
	}
}
