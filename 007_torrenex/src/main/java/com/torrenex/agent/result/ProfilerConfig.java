package com.torrenex.agent.result;

import com.torrenex.agent.transfer.SerializationContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Whether the full profiler that can take over the VM was found, and the folders where it is looked for.
 */
public class ProfilerConfig extends TransferResult {

	private boolean available;
	private String primaryDir;
	private String secondaryDir;

	public ProfilerConfig() {
	}

	public ProfilerConfig(boolean available, String primaryDir, String secondaryDir) {
		this.available = available;
		this.primaryDir = primaryDir;
		this.secondaryDir = secondaryDir;
	}

	public boolean isAvailable() {
		return available;
	}

	@Override
	public void read(SerializationContext context, DataInputStream in) throws IOException {
		available = in.readBoolean();
		primaryDir = in.readUTF();
		secondaryDir = in.readUTF();
	}

	@Override
	public void write(SerializationContext context, DataOutputStream out) throws IOException {
		out.writeBoolean(available);
		out.writeUTF(primaryDir);
		out.writeUTF(secondaryDir);
	}
}
