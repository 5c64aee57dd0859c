package com.torrenex.agent.probes;

/**
 * Settings that several transaction probes share; the probes given the same instance keep their
 * state together.
 */
public class ProbeSettings {
}
