package com.torrenex.agent.request;

/**
 * The port on which the full profiler that takes over the VM listens: a given one, or a free one.
 */
public class AttachPortSource {

	private final int port;
	private final boolean autoPort;

	public AttachPortSource(int port, boolean autoPort) {
		this.port = port;
		this.autoPort = autoPort;
	}

	public int getPort() {
		return port;
	}

	public boolean isAutoPort() {
		return autoPort;
	}
}
