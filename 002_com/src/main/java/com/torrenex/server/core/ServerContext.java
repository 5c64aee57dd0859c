package com.torrenex.server.core;

import com.torrenex.server.ServerMain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's state as its services share it; so far its logs: the server log and the log of the server's
 * own profiling.
 */
public class ServerContext {

	public static final Logger logger = ServerMain.LOGGER;

	public static final Logger internalLogger = LoggerFactory.getLogger("internal");
}
