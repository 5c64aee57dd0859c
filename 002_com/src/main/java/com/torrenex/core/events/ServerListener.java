package com.torrenex.core.events;

import java.io.Serializable;

/**
 * An event that the server keeps for a session until its client fetches it with drainListeners.
 */
public interface ServerListener extends Serializable {
}
