package com.torrenex.config.transactions;

import com.google.inject.Singleton;

/**
 * The configuration of views, as a session is made with it; a user's view settings are kept with the user.
 */
@Singleton
public class ViewConfig {
}
