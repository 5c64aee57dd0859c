package com.torrenex.agent.protocol;

/**
 * The context in which a configuration is read or written: the protocol version of the peer.
 */
public class ConfigContext {
	private final ProtocolVersion peerVersion;

	public ConfigContext(ProtocolVersion peerVersion) {
		this.peerVersion = peerVersion;
	}

	/**
	 * @return <code>true</code> if the peer knows objects that require the given version.
	 */
	public boolean supports(ProtocolVersion requirement) {
		return requirement.compareTo(peerVersion) <= 0;
	}
}
