package com.torrenex.agent.config.base;

/**
 * The base of the option beans (recording, sampling); it adds no member of its own that a caller uses.
 */
public abstract class OptionalXmlBean extends AbstractXmlBean {
}
