package com.torrenex.f.a.logs;

import com.healthmarketscience.rmiio.RemoteInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A log file that a client follows: the lines added since the last fetch, or the whole file as a stream.
 */
public interface RemoteLogTailer extends Remote {

	LogBatch fetchLines() throws RemoteException;

	void stopTailing() throws RemoteException;

	RemoteInputStream openStream() throws RemoteException, FileNotFoundException;

	File getFile() throws RemoteException;

	long getSize() throws RemoteException;
}
