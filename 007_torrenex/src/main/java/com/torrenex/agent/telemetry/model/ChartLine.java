package com.torrenex.agent.telemetry.model;

import com.torrenex.agent.probe2.ValueKind;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A line or section of a chart: its description, the kind of its values and whether it starts a section.
 */
public class ChartLine {

	private static final ValueKind[] KINDS = {ValueKind.OBJECT_KIND, ValueKind.STRING_KIND, ValueKind.INTERNED_STRING_KIND,
			ValueKind.BOOLEAN_KIND, ValueKind.INT_KIND, ValueKind.LONG_KIND, ValueKind.FLOAT_KIND, ValueKind.DOUBLE_KIND};

	private final String description;
	private final ValueKind kind;
	private final boolean newSection;

	public ChartLine(String description, ValueKind kind, boolean newSection) {
		this.description = description;
		this.kind = kind;
		this.newSection = newSection;
	}

	public String getDescription() {
		return description;
	}

	public ValueKind getKind() {
		return kind;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(description);
		int code = 0;
		for (int i = 0; i < KINDS.length; i++) {
			if (KINDS[i] == kind) {
				code = i;
			}
		}
		out.writeInt(code);
		out.writeBoolean(newSection);
	}

	public static ChartLine readLine(DataInput in, int version) throws IOException {
		String description = in.readUTF();
		int code = in.readInt();
		return new ChartLine(description, code >= 0 && code < KINDS.length ? KINDS[code] : ValueKind.OBJECT_KIND,
				in.readBoolean());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ChartLine)) {
			return false;
		}
		ChartLine that = (ChartLine)o;
		return description.equals(that.description) && kind == that.kind && newSection == that.newSection;
	}

	@Override
	public int hashCode() {
		return description.hashCode();
	}
}
