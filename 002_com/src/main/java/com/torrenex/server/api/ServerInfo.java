package com.torrenex.server.api;

import com.torrenex.data.vmdata.TelemetryType;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * What a client asks of the server before and after login.
 */
public interface ServerInfo extends Remote {

	boolean hasNoUsers() throws RemoteException;

	boolean isDemoMode() throws RemoteException;

	boolean hasValidLicense() throws RemoteException;

	Map<String, TelemetryType> getTelemetryTypes() throws RemoteException;
}
