package com.torrenex.server.api;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.SmtpConfig;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;

/**
 * The first-time setup of the server and the login that gives a client its session.
 */
public interface ServerLogin extends Remote {

	void initializeSystem(String loginName, String fullName, String email, String passwordHash, List<String> licenseKeys, SmtpConfig smtpConfig,
			GroupConfig rootGroupConfig) throws RemoteException, CredentialException;

	ClientSession login(String loginName, String password, boolean claim) throws RemoteException, FailedLoginException;
}
