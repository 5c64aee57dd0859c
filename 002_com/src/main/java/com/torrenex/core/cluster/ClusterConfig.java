package com.torrenex.core.cluster;

import com.google.inject.Singleton;

/**
 * The configuration of a server cluster, as a session is made with it; this server runs alone.
 */
@Singleton
public class ClusterConfig {
}
