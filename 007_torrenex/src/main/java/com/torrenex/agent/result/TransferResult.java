package com.torrenex.agent.result;

import com.torrenex.agent.transfer.Transferable;
import com.torrenex.agent.transfer.SerializationContext;

/**
 * What the agent answers to a request of the server: written by the agent, read by the server.
 */
public abstract class TransferResult implements Transferable {

	/**
	 * The largest file that the reading side takes.
	 */
	protected long maxSize = Long.MAX_VALUE;

	@Override
	public boolean isAvailable(SerializationContext context) {
		return true;
	}
}
