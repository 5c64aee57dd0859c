package com.torrenex.core.events;

import com.google.inject.Singleton;

/**
 * The sessions' shared registry of listeners, as a session is made with it; no job of the server uses it yet.
 */
@Singleton
public class ListenerRegistry {
}
