/*
 * Guice module that binds the server's shared settings, read from ServerConfig with defaults, as
 * named constants, and binds the core service implementations. Subclasses only decide where the
 * snapshot directory lives. The integrationTest and demo flags are bound to false here. Guice
 * rejects two bindings for the same key, so a module that sets one of these flags differently,
 * such as IntegrationTestModule, has to be applied as an override rather than installed alongside
 * this one.
 */
package com.torrenex.server;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.torrenex.common.ServerConfig;
import com.torrenex.data.hotspots.TransactionCursorProvider;
import com.torrenex.f.server.ImplServer;
import com.torrenex.f.server.MainService;
import com.torrenex.f.server.SessionCreator;
import com.torrenex.server.api.ServerSessionFactory;
import com.torrenex.server.api.TransactionDataService;
import com.torrenex.server.core.demo.SessionFactory;

import java.io.File;

public abstract class BaseServerModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(File.class).annotatedWith(Names.named("dataDirectory")).toInstance(ServerConfig.getDataDirectory());
		bind(File.class).annotatedWith(Names.named("agentDirectory")).toInstance(new File(ServerConfig.getBaseDirectory(), "agent"));
		// The abstract hook runs while configure executes, that is, during injector creation, so
		// an exception it throws stops the injector from being built.
		bind(File.class).annotatedWith(Names.named("snapshotDirectory")).toInstance(getSnapshotDirectory());

		bind(Integer.TYPE).annotatedWith(Names.named("remoteServerPort")).toInstance(ServerConfig.getInt("remoteServerPort", 1099));
		bind(Integer.TYPE).annotatedWith(Names.named("httpPort")).toInstance(ServerConfig.getInt("httpPort", 8020));
		// A default of 0 leaves the health-check server off, because WebServer only creates it for
		// a port above zero.
		bind(Integer.TYPE).annotatedWith(Names.named("healthCheckPort")).toInstance(ServerConfig.getInt("healthCheckPort", 0));
		bind(Integer.TYPE).annotatedWith(Names.named("vmPort")).toInstance(ServerConfig.getInt("vmPort", 8847));
		bind(Boolean.TYPE).annotatedWith(Names.named("useHttps")).toInstance(ServerConfig.getBoolean("useHttps", false));
		bind(Boolean.TYPE).annotatedWith(Names.named("vmUseSsl")).toInstance(ServerConfig.getBoolean("vmUseSsl", false));
		bind(String.class).annotatedWith(Names.named("keystoreName")).toInstance(ServerConfig.getString("keystoreName", ""));
		bind(String.class).annotatedWith(Names.named("keystorePassword")).toInstance(ServerConfig.getSecretString("keystorePassword", ""));

		bind(Boolean.TYPE).annotatedWith(Names.named("integrationTest")).toInstance(false);
		bind(Boolean.TYPE).annotatedWith(Names.named("demo")).toInstance(false);

		bind(MainService.class).to(ServerMain.class);
		bind(TransactionDataService.class).to(TransactionCursorProvider.class);
		// Each factory key gets its own SessionCreator instance, so the two keys do not share one
		// object.
		bind(ServerSessionFactory.class).toInstance(new SessionCreator(ImplServer.class));
		bind(SessionFactory.class).toInstance(new SessionCreator(ImplServer.class));
	}

	protected abstract File getSnapshotDirectory();

}
