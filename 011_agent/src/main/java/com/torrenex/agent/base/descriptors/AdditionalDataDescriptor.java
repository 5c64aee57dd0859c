/*
 * Describes one extra data field of a probe: its raw wire name, a display name, a value type,
 * nested and visible flags, and a description. write emits the raw name, type code, both flags and
 * the description in that order. read rebuilds an instance through the private constructor and
 * maps the raw name to a display name through NameAliases. Fields after the nested flag are read
 * only when protoVersion is high enough, so older streams leave those fields at their defaults.
 */
package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.probe2.NameAliases;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class AdditionalDataDescriptor {
	public static final int KIND_0 = 0;

	public static final int KIND_1 = 1;

	public static final int KIND_2 = 2;

	public static final int KIND_3 = 3;

	public static final int KIND_4 = 4;

	public static final int KIND_5 = 5;

	public static final int KIND_6 = 6;

	public static final int KIND_7 = 7;

	public static final int KIND_8 = 8;

	public static final int KIND_9 = 9;

	public static final int KIND_10 = 10;

	public static final int KIND_11 = 11;

	/**
	 * Name as carried on the wire; write sends this and never displayName.
	 */
	private String rawName;

	private String displayName;

	private ValueType dataType;

	private boolean nested;
	
	private boolean visible;

	@NotNull
	private String description = "";

	private AdditionalDataDescriptor() {
	}

	/**
	 * Uses the same string as both display name and raw name.
	 */
	public AdditionalDataDescriptor(@Nls String name, ValueType dataType, boolean nested, boolean visible, @NotNull String description) {
		this(name, name, dataType, nested, visible, description);
	}

	public AdditionalDataDescriptor(@Nls String displayName, String name, ValueType dataType, boolean nested, boolean visible, @NotNull String description) {
		this.displayName = displayName;
		this.rawName = name;
		this.dataType = dataType;
		this.nested = nested;
		this.visible = visible;
		this.description = description;
	}

	public String getRawName() {
		return rawName;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public ValueType getDataType() {
		return dataType;
	}

	public boolean isNested() {
		return nested;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	@NotNull
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "AdditionalDataDescriptor{" + "name='" + displayName + '\'' + ", dataType=" + dataType + ", nested=" + nested + '}';
	}

	/**
	 * Always writes every field, in the order read expects. The raw name goes out in the name
	 * slot.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeUTF(rawName);
		out.writeInt(dataType.getCode());
		out.writeBoolean(nested);
		out.writeBoolean(visible);
		out.writeUTF(description);
	}

	public static AdditionalDataDescriptor read(DataInput in, int protoVersion) throws IOException {
		// The field-less constructor lets each field be filled below in stream order.
		AdditionalDataDescriptor descr = new AdditionalDataDescriptor();
		descr.rawName = in.readUTF();
		descr.displayName = NameAliases.resolveAlias(descr.rawName);
		descr.dataType = ValueType.fromCode(in.readInt());
		descr.nested = in.readBoolean();
		// Streams below version 61 carry no visible flag, so it stays false, and streams below 67
		// leave the description empty; at version 61 the flag is read but the description is not.
		if (protoVersion >= 61) {
			descr.visible = in.readBoolean();
		}
		if (protoVersion >= 67) {
			descr.description = in.readUTF();
		}
		return descr;
	}
}
