package com.torrenex.f.server;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.torrenex.data.user.User;
import com.torrenex.server.api.ClientSession;

/**
 * The session of a logged-in user, created by SessionCreator with the user as its assisted argument. So far
 * it holds what login needs; the session API comes with ServerBase.
 */
public class ImplServer implements ClientSession {

	private final User authenticatedUser;

	@Inject
	public ImplServer(@Assisted User authenticatedUser) {
		this.authenticatedUser = authenticatedUser;
	}

	@Override
	public User getUser() {
		return authenticatedUser;
	}
}
