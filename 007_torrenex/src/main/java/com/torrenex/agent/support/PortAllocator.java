package com.torrenex.agent.support;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Finds a port that nothing listens on.
 */
public class PortAllocator {

	/**
	 * A free port, 0 if none could be had.
	 */
	public static int findFreePort() {
		try {
			ServerSocket socket = new ServerSocket(0);
			try {
				return socket.getLocalPort();
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
