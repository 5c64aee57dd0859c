package com.torrenex.rmi.api;

import com.torrenex.server.api.ServerInfo;
import com.torrenex.server.api.ServerLogin;

/**
 * The server as a client finds it in the server's RMI registry under "server": its state, its first-time
 * setup and the login that gives a session.
 */
public interface RemoteServer extends ServerInfo, ServerLogin {
}
