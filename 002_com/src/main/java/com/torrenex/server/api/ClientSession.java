package com.torrenex.server.api;

import com.torrenex.data.user.User;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The session of a logged-in user, as the client holds it.
 */
public interface ClientSession extends Remote {

	User getUser() throws RemoteException;
}
