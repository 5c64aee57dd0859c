package com.torrenex.f.server;

import com.google.inject.Singleton;
import com.torrenex.rmi.api.LogServer;
import com.torrenex.rmi.api.RemoteServer;

/**
 * The server object that ServerMain exports and binds as "server" in its RMI registry; it exports the sessions
 * that login gives and the remote objects that they hand out.
 */
@Singleton
public class RemoteLoginService extends LoginService implements RemoteServer, LogServer {
}
