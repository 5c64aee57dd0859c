package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.callee.context.httpclient.Apache5HttpLoaderContextImpl;
import com.torrenex.agent.base.callee.context.web.ServletLoaderContextImpl;
import com.torrenex.agent.base.util.Modules;

import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicHttpResponse;
import org.eclipse.jetty.server.Request;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The library accessors read real objects of the libraries they serve: a servlet request of Jetty and
 * a request and a response of Apache HttpClient 5.
 */
class LibraryAccessorsTest {

	static {
		// the agent's start hands module access to its instrumentation; the libraries here are on the class
		// path, in the unnamed module, which is open already
		Modules.setHandler(new Modules.ModuleAccessHandler() {
			public void addOpens(Class to, String packageName) { }

			public void addExports(Class to, String packageName) { }

			public boolean isAccessible(Object module, ClassLoader from) {
				return true;
			}

			public boolean isAvailable() {
				return true;
			}

			public void addReads(Module source, Module target) { }
		});
	}

	@Test
	void accessorsReadLibraryObjects() {
		Request request = new Request();
		request.setMethod("POST");
		request.setRequestURI("/shop/orders/7");
		request.setServletPath("/orders");
		request.setQueryString("expand=items");
		ServletLoaderContextImpl servlet = ServletLoaderContextImpl.INSTANCE;
		assertTrue(servlet.isAvailable());
		assertFalse(servlet.isJakarta());
		assertEquals("POST", servlet.getMethod(request));
		assertEquals("/shop/orders/7", servlet.getRequestUri(request));
		assertEquals("/orders", servlet.getServletPath(request));
		assertEquals("expand=items", servlet.getQueryString(request));
		// what is not a request gives the fallbacks
		assertEquals("GET", servlet.getMethod("not a request"));
		assertNull(servlet.getQueryString("not a request"));

		Apache5HttpLoaderContextImpl apache = Apache5HttpLoaderContextImpl.INSTANCE;
		BasicClassicHttpRequest get = new BasicClassicHttpRequest("GET", "/orders?page=2");
		assertEquals("GET", apache.getName(get));
		assertEquals("/orders?page=2", apache.getPath(get));
		assertEquals(404, apache.getStatus(new BasicHttpResponse(404)));
		assertEquals(0, apache.getStatus("not a response"));
	}
}
