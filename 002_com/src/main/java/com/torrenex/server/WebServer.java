/*
 * Builds and runs the embedded Jetty web server from injected settings. The constructor chooses
 * HTTP or HTTPS, finds or generates a keystore, and applies reverse-proxy settings to connectors.
 * It installs the web application and, unless help is disabled, static handlers for the api and
 * doc folders. When a health-check port is given, a second minimal server that answers every
 * request with Alive is also built. Nothing listens until start() is called, and start() and
 * stop() act on both servers together.
 */
package com.torrenex.server;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.install4j.runtime.launcher.Launcher;
import com.torrenex.shared.keystore.KeystoreManager;
import com.torrenex.common.ServerConfig;
import com.torrenex.common.security.PasswordCodec;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlets.GzipFilter;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;

public class WebServer {

	public static final Logger LOG = ServerMain.LOGGER;

	private static final String SELF_SIGNED_KEYSTORE_NAME = "self_signed.ks";
	private static final String PKCS12_KEYSTORE_NAME = "web.pkcs12";

	private int port;
	private KeystoreManager keystoreManager;
	private final Server server;
	private Server healthCheckServer;

	/**
	 * These comma-separated lists are read once, when the class loads; a null or empty value adds
	 * no exclusions.
	 */
	private static final String excludedProtocols = ServerConfig.getString("webExcludedProtocols", null);
	private static final String excludedCipherSuites = ServerConfig.getString("webExcludedCipherSuites", null);

	@Inject
	public WebServer(@Named("httpPort") int port, @Named("useHttps") boolean useHttps, @Named("healthCheckPort") int healthCheckPort,
			@Named("keystoreName") String keystoreName, @Named("keystorePassword") String keystorePassword, KeystoreManager keystoreManager,
			TestControlFilter testControlFilter, @Named("integrationTest") boolean integrationTest) throws IOException {
		super();
		this.port = port;
		this.keystoreManager = keystoreManager;
		// Ports outside 1 to 65535 fall back to 8020. For example, a configured 70000 becomes
		// 8020, and 8020 is the port start() logs.
		if (this.port <= 0 || this.port >= 65536) {
			LOG.error("The web server port " + this.port + " is invalid. Using 8020 instead.");
			this.port = 8020;
		}
		if (isReverseProxy()) {
			LOG.info("Setting up web server for reverse proxy");
		}
		if (useHttps) {
			final SslContextFactory sslContextFactory = new SslContextFactory();
			sslContextFactory.setTrustAll(true);
			File keystore;
			String keystorePass;
			// When no name is configured, an existing web.pkcs12 from the keystore manager takes
			// precedence over the self-signed keystore.
			if (keystoreName.isEmpty() && keystoreManager.getFile(PKCS12_KEYSTORE_NAME).exists()) {
				keystoreName = PKCS12_KEYSTORE_NAME;
			}
			if (keystoreName.isEmpty()) {
				// getSelfSignedKeystore returns null when generation fails, and the null check
				// below then turns that into the HTTP fallback.
				keystore = getSelfSignedKeystore();
				keystorePass = "torrenex";
			} else {
				keystore = keystoreManager.getFile(keystoreName);
				// A configured keystore password is stored encoded and is decoded here; the fixed
				// password above applies only to the self-signed file.
				keystorePass = PasswordCodec.decode(keystorePassword);
			}
			// A missing keystore downgrades to plain HTTP on the same port instead of failing
			// startup. Because server is final, each branch assigns it exactly once.
			if (keystore == null || !keystore.isFile()) {
				LOG.info("Could not find keystore file (" + keystore + "). Falling back to HTTP.");
				server = new Server(this.port);
			} else {
				// An empty password ends the process with status 1 only when running as a service;
				// in other modes startup continues.
				if (keystorePass.isEmpty() && Launcher.isService()) {
					LOG.error("You have to specify a keystore password in torrenex.properties or with the system property torrenex.keystorePassword when "
							+ "using ssl in service mode.");
					System.exit(1);
				}
				LOG.info("Using HTTPS with keystore file " + keystore.getAbsolutePath());
				server = new Server();
				sslContextFactory.setKeyStorePath(keystore.getAbsolutePath());
				String keystoreFileName = keystore.getName();
				// The keystore type is chosen by file extension. For example, web.pkcs12 or
				// cert.pfx loads as PKCS12, while any other name keeps the factory's default type.
				if (keystoreFileName.endsWith(".pkcs") || keystoreFileName.endsWith(".pkcs12") || keystoreFileName.endsWith(".pfx")) {
					sslContextFactory.setKeyStoreType("PKCS12");
				}
				sslContextFactory.setKeyStorePassword(keystorePass);
				if (excludedCipherSuites != null && !excludedCipherSuites.isEmpty()) {
					sslContextFactory.addExcludeCipherSuites(excludedCipherSuites.split(","));
				}
				if (excludedProtocols != null && !excludedProtocols.isEmpty()) {
					sslContextFactory.addExcludeProtocols(excludedProtocols.split(","));
				}
				final SslSelectChannelConnector sslSelectChannelConnector = new SslSelectChannelConnector(sslContextFactory);
				configureReverseProxy(sslSelectChannelConnector);
				sslSelectChannelConnector.setPort(this.port);
				server.addConnector(sslSelectChannelConnector);
			}
		} else {
			server = new Server(this.port);
			if (isReverseProxy()) {
				// new Server(port) has already created its default connector, so this loop adjusts
				// that connector rather than adding a new one.
				for (Connector connector : server.getConnectors()) {
					if (connector instanceof AbstractConnector) {
						configureReverseProxy((AbstractConnector)connector);
					}
				}
			}
		}
		if (healthCheckPort > 0) {
			healthCheckServer = new Server(healthCheckPort);
			// Every path gets a 200 text response, and setHandled stops Jetty from passing the
			// request to any other handler.
			healthCheckServer.setHandler(new AbstractHandler() {
				@Override
				public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException,
						ServletException {
					response.setContentType("text/html;charset=utf-8");
					response.setStatus(HttpServletResponse.SC_OK);
					response.getWriter().println("Alive");
					baseRequest.setHandled(true);
				}
			});
		}
		final ContextHandlerCollection collection = new ContextHandlerCollection();
		final WebAppContext webAppContext = createWebAppContext(testControlFilter, integrationTest);
		// With help disabled, only the web app is served. Otherwise the collection routes /api and
		// /doc to static folders and every other path to the web app at /.
		if (ServerConfig.getBoolean("disableHelp", false)) {
			server.setHandler(webAppContext);
		} else {
			collection.setHandlers(new Handler[] {createStaticContextHandler("api"), createStaticContextHandler("doc"), webAppContext});
			server.setHandler(collection);
		}
	}

	protected ContextHandler createStaticContextHandler(String directory) throws IOException {
		final ContextHandler context = new ContextHandler();
		context.setContextPath("/" + directory);

		final ResourceHandler resourceHandler = new ResourceHandler();
		resourceHandler.setWelcomeFiles(new String[] {"index.html"});
		// Files are served from the folder of the same name under the base directory, with
		// index.html returned for directory requests.
		resourceHandler.setBaseResource(Resource.newResource(new File(ServerConfig.getBaseDirectory(), directory)));
		context.setHandler(resourceHandler);
		return context;
	}

	protected WebAppContext createWebAppContext(TestControlFilter testControlFilter, boolean integrationTest) {
		WebAppContext app = new WebAppContext();
		app.setContextPath("/");
		// With parent loader priority, classes are looked up in the server's class loader before
		// the WAR's own.
		app.setParentLoaderPriority(true);
		app.setWar(ServerConfig.getWarFile().getPath());

		FilterHolder holder = new FilterHolder(GzipFilter.class);
		holder.setInitParameter("mimeTypes",
				"text/html,text/plain,text/xml,application/xhtml+xml,text/css,application/x-javascript,application/javascript,"
						+ "image/svg+xml,application/octet-stream");
		// Only the listed MIME types at 500 bytes or more are gzipped. The excluded patterns are
		// regular expressions, so any path containing /PUSH/ or ending in .hpz or .jps is never
		// compressed.
		holder.setInitParameter("minGzipSize", "500");
		holder.setInitParameter("excludePathPatterns", ".*/PUSH/.*,.*\\.hpz,.*\\.jps");

		app.addFilter(holder, "/*", EnumSet.allOf(DispatcherType.class));

		// The test filter is mapped to /test only for integration tests or when the
		// torrenex.testControlFilter system property is true.
		if (integrationTest || Boolean.getBoolean("torrenex.testControlFilter")) {
			app.addFilter(new FilterHolder(testControlFilter), "/test", EnumSet.allOf(DispatcherType.class));
		}
		return app;
	}

	private void configureReverseProxy(AbstractConnector connector) {
		// In forwarded mode Jetty takes client and host details from proxy headers; a non-empty
		// reverseProxyHost then fixes the host that requests report.
		connector.setForwarded(true);
		String overrideHost = ServerConfig.getString("reverseProxyHost", null);
		if (overrideHost != null && !overrideHost.isEmpty()) {
			connector.setHostHeader(overrideHost);
		}
	}

	private boolean isReverseProxy() {
		// Only the exact string true turns reverse-proxy mode on; values such as TRUE or yes leave
		// it off.
		return "true".equals(ServerConfig.getString("reverseProxy", "false"));
	}

	private File getSelfSignedKeystore() {
		File selfSignedKeystore = keystoreManager.getFile(SELF_SIGNED_KEYSTORE_NAME);
		// The keystore is generated only when its file is missing, so later starts reuse the same
		// certificate.
		if (!selfSignedKeystore.isFile()) {
			try {
				keystoreManager.generateSelfSigned(selfSignedKeystore);
			} catch (Exception e) {
				LOG.error("could not generate self-signed certificate", e);
				return null;
			}
		}
		return selfSignedKeystore;
	}

	public void start() {
		LOG.info("Starting web server on port " + port);
		try {
			// A failure is logged and swallowed, so the caller carries on. If the main server
			// fails to start, the health-check server is not started either.
			server.start();
			if (healthCheckServer != null) {
				healthCheckServer.start();
			}
		} catch (Exception e) {
			LOG.error("Could not start the web server.", e);
		}
	}

	public void stop() {
		// Nothing happens unless the main server is running, so the health-check server is only
		// ever stopped together with it.
		if (server.isRunning()) {
			LOG.info("Shutting down web server");
			try {
				server.stop();
				if (healthCheckServer != null) {
					healthCheckServer.stop();
				}
			} catch (Exception e) {
				// exceptions thrown by Vaadin classes during shutdown are not logged
				if (!e.getClass().getName().startsWith("com.vaadin")) {
					LOG.error("Could not shut down the web server", e);
				}
			}
		}
	}
}
