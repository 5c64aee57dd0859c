package com.torrenex.rmi.api;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exports the remote objects that a session hands to its client, such as a log tailer.
 */
public interface LogServer {

	/**
	 * Exports the object on an anonymous port and returns it: where it is sent to a client, RMI sends its
	 * stub in its place.
	 */
	default <T extends Remote> T exportRemote(T remote) throws RemoteException {
		UnicastRemoteObject.exportObject(remote, 0);
		return remote;
	}
}
