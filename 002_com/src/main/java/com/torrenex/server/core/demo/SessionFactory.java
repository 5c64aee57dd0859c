/*
 * Creates a client session for a given user and the server info it is created for.
 */
package com.torrenex.server.core.demo;

import com.torrenex.data.user.User;
import com.torrenex.server.api.ClientSession;
import com.torrenex.server.api.ServerInfo;

public interface SessionFactory {

    ClientSession createSession(User user, ServerInfo serverInfo);

}
