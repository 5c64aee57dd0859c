package com.torrenex.server.api;

import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.user.User;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The session of a logged-in user, as the client holds it: its user and the transaction data at a cursor.
 */
public interface ClientSession extends Remote {

	User getUser() throws RemoteException;

	/**
	 * The transactions at the cursor, each of them once at the top, wherever it was called (the flat tree).
	 */
	TransactionTreeData fetchTree(TransactionCursor cursor, boolean showAggregate) throws RemoteException;

	/**
	 * The transaction tree at the cursor.
	 */
	TransactionTreeData fetchTree(TransactionCursor cursor, boolean showAggregate, boolean orderByTime) throws RemoteException;

	ProbeHotspots fetchHotspots(TransactionCursor cursor, boolean showAggregate, int probeType) throws RemoteException;
}
