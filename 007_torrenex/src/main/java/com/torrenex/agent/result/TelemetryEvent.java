package com.torrenex.agent.result;

import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An event that the agent reports with its telemetry: its name, its log category and whether it is an error.
 */
public class TelemetryEvent implements Transferable {

	private String name;
	private LogCategory kind;
	private boolean error;

	public TelemetryEvent() {
	}

	public TelemetryEvent(String name, LogCategory kind, boolean error) {
		this.name = name;
		this.kind = kind;
		this.error = error;
	}

	public String getName() {
		return name;
	}

	public LogCategory getKind() {
		return kind;
	}

	@Override
	public void read(SerializationContext context, DataInputStream in) throws IOException {
		name = in.readUTF();
		kind = LogCategory.fromDatabaseId(in.readShort());
		error = in.readBoolean();
	}

	@Override
	public void write(SerializationContext context, DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeShort(kind.getDatabaseId());
		out.writeBoolean(error);
	}

	@Override
	public boolean isAvailable(SerializationContext context) {
		return true;
	}
}
