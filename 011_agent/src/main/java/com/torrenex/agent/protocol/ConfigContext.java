package com.torrenex.agent.protocol;

/**
 * The context in which a configuration is read or written.
 */
public class ConfigContext {
}
