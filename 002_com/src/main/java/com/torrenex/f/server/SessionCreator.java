package com.torrenex.f.server;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.assistedinject.Assisted;
import com.torrenex.data.user.User;
import com.torrenex.rmi.api.LogServer;
import com.torrenex.server.api.ClientSession;
import com.torrenex.server.api.ServerInfo;
import com.torrenex.server.api.ServerSessionFactory;
import com.torrenex.server.core.demo.SessionFactory;

import java.rmi.RemoteException;

/**
 * Both session factories of LoginService: creates an instance of the session class through the injector, with
 * the user and the server, which exports for the session, as the constructor's assisted arguments, and
 * exports it through that server, so that the client gets a remote reference.
 */
public class SessionCreator implements ServerSessionFactory, SessionFactory {

	@Inject
	private Injector injector;

	private final Class<? extends ClientSession> sessionClass;

	public SessionCreator(Class<? extends ClientSession> sessionClass) {
		this.sessionClass = sessionClass;
	}

	@Override
	public ClientSession createSession(User user, ServerInfo serverInfo) {
		LogServer server = (LogServer)serverInfo;
		ClientSession session = injector.createChildInjector(binder -> {
			binder.bind(User.class).annotatedWith(Assisted.class).toInstance(user);
			binder.bind(LogServer.class).annotatedWith(Assisted.class).toInstance(server);
		}).getInstance(sessionClass);
		try {
			return server.exportRemote(session);
		} catch (RemoteException e) {
			throw new IllegalStateException("could not export the session of " + user.getLoginName(), e);
		}
	}
}
