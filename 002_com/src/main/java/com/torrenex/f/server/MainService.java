package com.torrenex.f.server;

/**
 * The running server as the injector hands it out.
 */
public interface MainService {

	/**
	 * Stops the web server and then the database.
	 */
	void stop();

}
