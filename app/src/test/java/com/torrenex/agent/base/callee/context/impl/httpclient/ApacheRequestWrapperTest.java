package com.torrenex.agent.base.callee.context.impl.httpclient;

import com.sun.net.httpserver.HttpServer;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicHttpRequest;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The tracking header that the agent adds to an Apache HttpClient 5 request by wrapping it.
 */
class ApacheRequestWrapperTest {

	@Test
	void trackingHeaderSent() throws Exception {
		AtomicReference<String> received = new AtomicReference<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.set(exchange.getRequestHeaders().getFirst("X-Track"));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpGet get = new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/orders");
			Object wrapped = new ApacheRequestWrapper().wrap(get, "X-Track", "42");
			assertInstanceOf(CancellableRequestWrapper.class, wrapped);
			int status = client.execute((ClassicHttpRequest)wrapped, response -> response.getCode());
			assertEquals(204, status);
			assertEquals("42", received.get());

			// cancelling the application's request reaches the exchange the client handed to the wrapper
			((CancellableRequestWrapper)wrapped).cancel();
			assertTrue(get.isCancelled());
		} finally {
			server.stop(0);
		}
		assertInstanceOf(ConfigurableRequestWrapper.class, new ApacheRequestWrapper().wrap(new BasicHttpRequest("GET", "/"), "X-Track", "1"));
		// what is not a request is handed back unwrapped
		String notARequest = "GET /";
		assertSame(notARequest, new ApacheRequestWrapper().wrap(notARequest, "X-Track", "1"));
	}
}
