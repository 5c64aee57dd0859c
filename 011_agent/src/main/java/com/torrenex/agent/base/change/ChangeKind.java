package com.torrenex.agent.base.change;

/**
 * What a changed probe configuration affects: CORE needs the probe to be set up anew, HTTP_CLIENT_TIMING
 * only the HTTP client probe's body timing.
 */
public enum ChangeKind {
	CORE, HTTP_CLIENT_TIMING
}
