package com.torrenex.agent.transfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes itself to a data stream and reads itself back in the same order.
 */
public interface Transferable {

	void read(SerializationContext context, DataInputStream in) throws IOException;

	void write(SerializationContext context, DataOutputStream out) throws IOException;

	boolean isAvailable(SerializationContext context);
}
