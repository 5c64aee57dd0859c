package com.torrenex.data.agent;

import com.healthmarketscience.rmiio.RemoteInputStream;

import java.io.FileNotFoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An archive of the agent that the server made for a client to download.
 */
public interface ArchiveFile extends Remote {

	String getName() throws RemoteException;

	long getSize() throws RemoteException;

	/**
	 * Whether the agents must connect to the server with SSL, which their options then have to say.
	 */
	boolean isSsl() throws RemoteException;

	RemoteInputStream openStream() throws RemoteException, FileNotFoundException;
}
