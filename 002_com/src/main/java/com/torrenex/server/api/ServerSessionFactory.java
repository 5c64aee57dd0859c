package com.torrenex.server.api;

import com.torrenex.data.user.User;

/**
 * Creates the session of a user whose login was checked; LoginService uses this one unless claim is set.
 */
public interface ServerSessionFactory {

	ClientSession createSession(User user, ServerInfo serverInfo);
}
