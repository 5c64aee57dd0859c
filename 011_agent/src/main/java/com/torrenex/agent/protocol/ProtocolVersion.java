package com.torrenex.agent.protocol;

/**
 * The versions of the protocol between the server and its agents.
 */
public enum ProtocolVersion {
	V1,
	V7
}
