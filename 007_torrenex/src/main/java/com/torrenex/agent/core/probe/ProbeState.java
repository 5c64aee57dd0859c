package com.torrenex.agent.core.probe;

/**
 * The recording state that a configuration gives a probe; UNCHANGED keeps the probe's current state.
 */
public enum ProbeState {
	ENABLED, DISABLED, UNCHANGED
}
