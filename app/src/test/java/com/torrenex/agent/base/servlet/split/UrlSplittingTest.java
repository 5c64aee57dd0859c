package com.torrenex.agent.base.servlet.split;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.api.resolver.HttpRequest;
import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.callee.context.web.ServletLoaderContextImpl;
import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ProbeRig;
import com.torrenex.agent.base.probe2.context.web.LoaderKey;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.probes.ServletConfig;
import com.torrenex.agent.probes.ServletProbe2;
import com.torrenex.agent.xml.ConfigNode;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A request's URL split by its path or by a resolver script, as the split settings select it: the path-wise
 * resolution of the servlet state, the request resolver loaded in the web application's loader and run on the
 * request, the built-in servlet probe's URL of path and kept parameters, and the Jakarta variant of the compiled
 * resolver.
 */
class UrlSplittingTest {

	/** A request resolver script: the first segment of the request's path. */
	public static class FirstSegment implements ValueDescriber {
		@Override
		public String describeValue(ContextStore scriptContext, Object servletRequest) {
			return "/" + ((HttpServletRequest) servletRequest).getRequestURI().split("/")[1];
		}
	}

	@TempDir
	Path dir;

	@Test
	void urlSplitByPathOrByResolverScript() throws Exception {
		Object request = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("getRequestURI") ? "/shop/cart/42" : null);
		ProviderRegistry.setProvider(() -> ProbeRig.BACKEND);
		ServletInterceptor.ServletState state = new ServletInterceptor.ServletState(new AbstractProbe.NoopProbeState(true), null);
		UrlSplittingConfig config = new UrlSplittingConfig();
		ConfigNode node = new ConfigNode();

		// by path, the default: no resolver is active and the thread's resolution holds the path
		node.parse("<servlet requestResolvers=\"" + FirstSegment.class.getName() + "\"/>");
		config.load(node);
		assertEquals(SplitType.PATH, config.getSplitType());
		assertFalse(config.isSet("requestResolvers"));
		HttpRequest resolution = (HttpRequest) state.resolve(config, request, "/shop/cart/42", config.getSplitType());
		assertEquals("/shop/cart/42", resolution.getPath());

		// by script: the newer keys win over the older ones; the resolver gets the request itself
		node.parse("<servlet urlSplitting=\"true\" split=\"false\" splittingResolution=\"generic\" splitType=\"2\" requestResolvers=\""
				+ FirstSegment.class.getName() + "\"/>");
		config.load(node);
		assertEquals(SplitType.SCRIPT_SERVLET, config.getSplitType());
		assertFalse(config.isUrlSplitting());
		assertTrue(config.isSet("requestResolvers"));
		assertSame(request, state.resolve(config, request, "/shop/cart/42", config.getSplitType()));
		ValueDescriber[] resolvers = ServletLoaderContextImpl.INSTANCE.resolveClasses(config.getResolverNames(), new LoaderKey("shop"));
		assertEquals("/shop", resolvers[0].describeValue(null, request));

		// the servlet probe of the built-in probes names a request by its path and the query parameters it keeps
		node.parse("<probe urlMode=\"2\" ignoredParameters=\"id\"/>");
		ServletConfig servletConfig = new ServletConfig();
		servletConfig.readScripts(node);
		ServletProbe2 servletProbe = new ServletProbe2();
		servletProbe.configure(servletConfig, ProbeState.ENABLED, false);
		assertEquals("/shop/cart/42?id=7", servletProbe.buildUrl("/shop/cart/42", "session=x&id=7", null));

		// the compiled request resolver gets a Jakarta variant beside it
		try (InputStream in = FirstSegment.class.getResourceAsStream("UrlSplittingTest$FirstSegment.class")) {
			Files.write(dir.resolve("Resolver.class"), in.readAllBytes());
		}
		config.afterCompile("requestResolvers", "Resolver", dir.toFile());
		String jakarta = new String(Files.readAllBytes(dir.resolve("Resolver_Jakarta.class")), StandardCharsets.ISO_8859_1);
		assertTrue(jakarta.contains("jakarta/servlet/http/HttpServletRequest"));
		assertFalse(jakarta.contains("javax/servlet"));
	}
}
