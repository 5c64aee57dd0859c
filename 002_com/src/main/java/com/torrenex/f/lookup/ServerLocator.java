/*
 * Finds the remote server, either from a value set with setServer or, when none is set, by reading
 * a "host[:port]" string from JNDI and looking up the name "server" in the RMI registry on that
 * host. A looked-up server is not kept, so each getServer call without setServer repeats the JNDI
 * and registry lookup. It returns null when there is no JNDI context or no value is bound.
 */
package com.torrenex.f.lookup;

import com.torrenex.server.JdbcTask;
import com.torrenex.rmi.api.RemoteServer;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import org.slf4j.Logger;

/**
 * Locates the server by looking up the JNDI reference "torrenex/server"
 */
public class ServerLocator {

    public static final Logger log = JdbcTask.LOGGER;
    
    private static final String JNDI_NAME = "torrenex/server";

	private static RemoteServer server;
	
	public static void setServer(RemoteServer newServer){
		server = newServer;
	}

    public static RemoteServer getServer() throws RemoteException {
    	if (server != null){
    		return server;
    	}
    	return lookupServer();
    }

	private static RemoteServer lookupServer() throws RemoteException {
		String address;
		try {
			InitialContext ctx = new InitialContext();
			address = (String) ctx.lookup("java:comp/env/" + JNDI_NAME);
		} catch (NoInitialContextException e) {
			log.error("No initial JNDI context found.");
			return null;
		} catch (NamingException e) {
			// Naming failures other than a missing context reach the caller as RemoteException.
			throw new RemoteException(e.getMessage(), e);
		}
		if (address == null) {
			log.error("No torrenex server configuration of the form \"server name\"[:port] was registered in JNDI under the name \"" + JNDI_NAME + "\"");
			return null;
		}
		return parseServer(address);		
	}

    /**
     * Splits at the last colon: "db1:2000" connects to db1 on port 2000, "db1" to port 1099, and
     * "db1:x" logs a warning and uses db1 on 1099.
     */
    private static RemoteServer parseServer(String address) throws RemoteException {
        int colon = address.lastIndexOf(':');
        int port = 1099;
        if (colon > -1) {
            String portString = address.substring(colon + 1);
            address = address.substring(0, colon);
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException e) {
                log.warn("Invalid port " + portString + " in the \"torrenex.server\" JNDI property");
            }
        }
        return connect(address, port);
    }

    private static RemoteServer connect(String host, int port) throws RemoteException {
		Registry registry = LocateRegistry.getRegistry(host, port);
		try {
			return (RemoteServer) registry.lookup("server");
		} catch (NotBoundException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}
		
}
