package com.torrenex.server;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;
import com.shared.inject.lifecycle.PostConstructable;
import com.torrenex.common.ServerConfig;
import com.torrenex.database.DatabaseManager;
import com.torrenex.database.FilterSetInitializer;
import com.torrenex.agent.util.NamedThreadFactory;
import com.torrenex.core.store.ResultStore;
import com.torrenex.f.server.DemoServer;
import com.torrenex.f.server.MainService;
import com.torrenex.f.server.RemoteLoginService;
import com.torrenex.f.server.SessionCreator;
import com.torrenex.internal.InternalProfiler;
import com.torrenex.license.LicenseManager;
import com.torrenex.server.core.demo.SessionFactory;
import com.torrenex.server.data.VmDescriptions;
import com.torrenex.telemetry2.AdditionalTelemetryStore;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the monitoring server: the database, the singletons that need it, the default filter set, the web
 * server and the RMI registry on remoteServerPort, where the server object is bound as "server". The demo
 * setting starts it in demo mode, where a client that claims it gets the demo session. Every few seconds the install folder is checked for requests of the server's
 * own profiling. A shutdown hook stops the web server and then the database.
 */
@Singleton
public class ServerMain implements MainService {

	public static final Logger LOGGER = LoggerFactory.getLogger("server");

	private final Injector injector;
	private final int remoteServerPort;
	private DatabaseManager databaseManager;
	private WebServer webServer;
	private Registry registry;
	private RemoteLoginService loginService;
	private ScheduledExecutorService requestChecks;

	@Inject
	ServerMain(Injector injector, @Named("remoteServerPort") int remoteServerPort) {
		this.injector = injector;
		this.remoteServerPort = remoteServerPort;
	}

	public static void main(String[] args) {
		if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			LogManager.getRootLogger().setLevel(Level.INFO);
		}
		MainService server = start();
		if (server == null) {
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "shutdown"));
	}

	/**
	 * Returns null when the server could not start.
	 */
	static ServerMain start() {
		if (!DatabaseManager.initProperties()) {
			return null;
		}
		Module module = new SnapshotDirectoryModule();
		if (ServerConfig.getBoolean("integrationTest", false)) {
			module = Modules.override(module).with(new IntegrationTestModule());
		}
		if (ServerConfig.getBoolean("demo", false)) {
			module = Modules.override(module).with(binder -> {
				binder.bind(Boolean.TYPE).annotatedWith(Names.named("demo")).toInstance(true);
				binder.bind(SessionFactory.class).toInstance(new SessionCreator(DemoServer.class));
			});
		}
		Injector injector = Guice.createInjector(module);
		ServerMain server = (ServerMain)injector.getInstance(MainService.class);
		return server.startServices() ? server : null;
	}

	private boolean startServices() {
		databaseManager = injector.getInstance(DatabaseManager.class);
		if (!databaseManager.start(injector)) {
			return false;
		}
		for (Class<? extends PostConstructable> type : Arrays.asList(LicenseManager.class, AdditionalTelemetryStore.class, VmDescriptions.class, ResultStore.class)) {
			injector.getInstance(type).postConstruct();
		}
		injector.getInstance(FilterSetInitializer.class).initialize();
		webServer = injector.getInstance(WebServer.class);
		webServer.start();
		try {
			registry = LocateRegistry.createRegistry(remoteServerPort);
			loginService = injector.getInstance(RemoteLoginService.class);
			registry.rebind("server", loginService.exportRemote(loginService));
		} catch (RemoteException e) {
			LOGGER.error("Could not serve RMI on port " + remoteServerPort, e);
			stop();
			return false;
		}
		requestChecks = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("internal_requests", true, Thread.NORM_PRIORITY));
		requestChecks.scheduleWithFixedDelay(InternalProfiler::checkRequests, 5, 5, TimeUnit.SECONDS);
		LOGGER.info("Server started");
		return true;
	}

	Injector getInjector() {
		return injector;
	}

	@Override
	public void stop() {
		if (requestChecks != null) {
			requestChecks.shutdownNow();
		}
		for (Remote remote : new Remote[] {registry, loginService}) {
			try {
				if (remote != null) {
					UnicastRemoteObject.unexportObject(remote, true);
				}
			} catch (NoSuchObjectException e) {
				// already gone
			}
		}
		webServer.stop();
		databaseManager.shutdownDatabase();
	}
}
