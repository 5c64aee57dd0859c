package com.torrenex.agent.base.jmx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Attribute values, operation parameters and results of the MBean browser. Each value is preceded by its
 * type name (the declared type for null); strings, booleans and numbers are written as such, other
 * serializable values in Java serialization, the rest as their text.
 */
public class ValueSerialization {

	private static final byte NULL = 0;
	private static final byte STRING = 1;
	private static final byte BOOLEAN = 2;
	private static final byte INT = 3;
	private static final byte LONG = 4;
	private static final byte DOUBLE = 5;
	private static final byte SERIALIZED = 6;
	private static final byte TEXT = 7;

	public static void writeValue(DataOutput out, Object value, String declaredType) throws IOException {
		StringSerialization.writeString(out, value != null ? value.getClass().getName() : declaredType);
		if (value == null) {
			out.writeByte(NULL);
		} else if (value instanceof String) {
			out.writeByte(STRING);
			StringSerialization.writeString(out, (String) value);
		} else if (value instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean((Boolean) value);
		} else if (value instanceof Integer) {
			out.writeByte(INT);
			out.writeInt((Integer) value);
		} else if (value instanceof Long) {
			out.writeByte(LONG);
			out.writeLong((Long) value);
		} else if (value instanceof Double) {
			out.writeByte(DOUBLE);
			out.writeDouble((Double) value);
		} else if (value instanceof Serializable) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
				oos.writeObject(value);
			}
			out.writeByte(SERIALIZED);
			out.writeInt(bytes.size());
			out.write(bytes.toByteArray());
		} else {
			out.writeByte(TEXT);
			StringSerialization.writeString(out, value.toString());
		}
	}

	/**
	 * A value written as text is read as that text.
	 */
	public static Object readValue(DataInput in) throws IOException {
		StringSerialization.readString(in);
		byte kind = in.readByte();
		switch (kind) {
		case NULL:
			return null;
		case STRING:
		case TEXT:
			return StringSerialization.readString(in);
		case BOOLEAN:
			return in.readBoolean();
		case INT:
			return in.readInt();
		case LONG:
			return in.readLong();
		case DOUBLE:
			return in.readDouble();
		case SERIALIZED:
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				return ois.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		default:
			throw new IOException("Invalid value kind: " + kind);
		}
	}
}
