package com.torrenex.rmi.api;

import com.google.inject.Singleton;

/**
 * The client's settings, as a session is made with them; no job of the server reads them yet.
 */
@Singleton
public class ClientSettings {
}
