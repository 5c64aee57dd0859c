package com.torrenex.config.alerts;

import com.google.inject.Singleton;

/**
 * The configuration of imports, as a session is made with it; no job of the server imports yet.
 */
@Singleton
public class ImportConfig {
}
