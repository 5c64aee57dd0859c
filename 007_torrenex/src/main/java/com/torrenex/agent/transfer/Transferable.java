package com.torrenex.agent.transfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that the agent and the server exchange in their binary wire format.
 */
public interface Transferable {

	void read(SerializationContext context, DataInputStream in) throws IOException;

	void write(SerializationContext context, DataOutputStream out) throws IOException;

	/**
	 * @return <code>true</code> if the peer of the exchange knows this object.
	 */
	boolean isAvailable(SerializationContext context);
}
