package com.torrenex.agent.transfer;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the objects of one read or write, such as a name table, kept as named attributes.
 */
public class SerializationContext {

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	private int version;

	private boolean handled;

	/**
	 * The protocol version of the other side.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Marks that a result took care of the request itself, so that nothing else is sent for it.
	 */
	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
