package com.torrenex.agent.base.jmx;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * MBean names, infos and attribute values in the MBean browser's messages.
 */
public class MBeanSerialization {

	public static void writeString(DataOutput out, String s) throws IOException {
		StringSerialization.writeString(out, s);
	}

	/**
	 * A flag, then for an info its class name, description, attributes and operations.
	 */
	public static void writeMBeanInfo(DataOutput out, MBeanInfo info) throws IOException {
		out.writeBoolean(info != null);
		if (info != null) {
			writeString(out, info.getClassName());
			writeString(out, info.getDescription());
			MBeanAttributeInfo[] attributes = info.getAttributes();
			out.writeInt(attributes.length);
			for (MBeanAttributeInfo attribute : attributes) {
				writeAttributeInfo(out, attribute);
			}
			MBeanOperationInfo[] operations = info.getOperations();
			out.writeInt(operations.length);
			for (MBeanOperationInfo operation : operations) {
				writeOperationInfo(out, operation);
			}
		}
	}

	/**
	 * For each attribute of the info: its name, whether a value was read, then the value. Without info
	 * the count is 0; without values no value is read.
	 */
	public static void writeAttributeValues(DataOutput out, MBeanInfo info, AttributeList values) throws IOException {
		Map<String, Object> byName = new HashMap<String, Object>();
		if (values != null) {
			for (Attribute attribute : values.asList()) {
				byName.put(attribute.getName(), attribute.getValue());
			}
		}
		MBeanAttributeInfo[] attributes = info != null ? info.getAttributes() : new MBeanAttributeInfo[0];
		out.writeInt(attributes.length);
		for (MBeanAttributeInfo attribute : attributes) {
			writeString(out, attribute.getName());
			boolean read = byName.containsKey(attribute.getName());
			out.writeBoolean(read);
			if (read) {
				ValueSerialization.writeValue(out, byName.get(attribute.getName()), attribute.getType());
			}
		}
	}

	public static void writeAttributeInfo(DataOutput out, MBeanAttributeInfo attribute) throws IOException {
		writeString(out, attribute.getName());
		writeString(out, attribute.getType());
		writeString(out, attribute.getDescription());
		out.writeBoolean(attribute.isReadable());
		out.writeBoolean(attribute.isWritable());
		out.writeBoolean(attribute.isIs());
	}

	public static MBeanAttributeInfo readAttributeInfo(DataInput in) throws IOException {
		return new MBeanAttributeInfo(StringSerialization.readString(in), StringSerialization.readString(in),
				StringSerialization.readString(in), in.readBoolean(), in.readBoolean(), in.readBoolean());
	}

	public static void writeOperationInfo(DataOutput out, MBeanOperationInfo operation) throws IOException {
		writeString(out, operation.getName());
		writeString(out, operation.getDescription());
		writeString(out, operation.getReturnType());
		out.writeInt(operation.getImpact());
		MBeanParameterInfo[] signature = operation.getSignature();
		out.writeInt(signature.length);
		for (MBeanParameterInfo parameter : signature) {
			writeString(out, parameter.getName());
			writeString(out, parameter.getType());
			writeString(out, parameter.getDescription());
		}
	}

	public static MBeanOperationInfo readOperationInfo(DataInput in) throws IOException {
		String name = StringSerialization.readString(in);
		String description = StringSerialization.readString(in);
		String returnType = StringSerialization.readString(in);
		int impact = in.readInt();
		int count = in.readInt();
		if (count < 0) {
			throw new IOException("Invalid parameter count: " + count);
		}
		MBeanParameterInfo[] signature = new MBeanParameterInfo[count];
		for (int i = 0; i < count; i++) {
			signature[i] = new MBeanParameterInfo(StringSerialization.readString(in), StringSerialization.readString(in),
					StringSerialization.readString(in));
		}
		return new MBeanOperationInfo(name, description, signature, returnType, impact);
	}
}
