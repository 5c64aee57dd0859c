package com.torrenex.core.store;

import com.google.inject.Singleton;

/**
 * The store of the XML configuration, as a session is made with it; the beans themselves are read through XmlBeanStore.
 */
@Singleton
public class XmlConfig {
}
