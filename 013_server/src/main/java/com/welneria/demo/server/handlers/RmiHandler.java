/*
 * Remote interface with one no-argument remote operation, plus a fixed port and binding name.
 */
package com.welneria.demo.server.handlers;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RmiHandler extends Remote
{
    public static final int PORT = 10099;
    public static final String NAME = "demoServer";
    
    public void remoteOperation() throws RemoteException;
}
