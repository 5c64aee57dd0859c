package com.torrenex.agent.transfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes itself to the agent's wire format and reads itself back; read and write keep one order.
 */
public interface Transferable {

	void read(SerializationContext serializationContext, DataInputStream dis) throws IOException;

	void write(SerializationContext serializationContext, DataOutputStream dos) throws IOException;

	/**
	 * Whether the other side of the context can read this object; one that can't is left out.
	 */
	boolean isAvailable(SerializationContext serializationContext);
}
