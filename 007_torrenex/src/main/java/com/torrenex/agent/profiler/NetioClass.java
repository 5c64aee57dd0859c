package com.torrenex.agent.profiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class whose methods do network I/O, which the JVMTI sampling shows as waiting for the network rather than
 * as running, with the arguments (data and signature) that describe a call of it.
 */
public class NetioClass {

	private static final List<NetioClass> all = Collections.unmodifiableList(new ArrayList<NetioClass>(List.of(
			new NetioClass("sun.nio.ch.NioSocketImpl"),
			new NetioClass("sun.nio.ch.SocketChannelImpl"),
			new NetioClass("sun.nio.ch.NioSocketImpl$1"),
			new NetioClass("sun.nio.ch.NioSocketImpl$2"))));

	private final String className;
	private final List<Argument> arguments = new ArrayList<Argument>();

	public NetioClass(String className) {
		this.className = className;
	}

	public static List<NetioClass> getAll() {
		return all;
	}

	public String getClassName() {
		return className;
	}

	public List<Argument> getArguments() {
		return arguments;
	}

	public static class Argument {
		private final String data;
		private final String signature;

		public Argument(String data, String signature) {
			this.data = data;
			this.signature = signature;
		}

		public String getData() {
			return data;
		}

		public String getSignature() {
			return signature;
		}
	}
}
