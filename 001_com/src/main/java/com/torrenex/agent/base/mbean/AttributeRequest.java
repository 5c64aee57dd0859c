/*
 * Carries an attribute-set request: the MBean name from MBeanRequest, the attribute descriptor and
 * the new value. writePayload and readFrom handle the fields in the same order (name, attribute
 * info, value), so both sides must keep them in step when a field is added.
 */
package com.torrenex.agent.base.mbean;

import com.torrenex.agent.base.io.PointerUtil;
import com.torrenex.agent.base.jmx.MBeanSerialization;
import com.torrenex.agent.base.jmx.ValueSerialization;

import java.io.DataOutput;
import java.io.IOException;

import javax.management.MBeanAttributeInfo;

public class AttributeRequest extends MBeanRequest {

	private MBeanAttributeInfo attribute;
	private Object value;

	public AttributeRequest(String name, MBeanAttributeInfo attribute,
			Object value) {
		super(name);
		this.attribute = attribute;
		this.value = value;
	}

	/**
	 * Used on the receiving side, where readFrom fills every field.
	 */
	public AttributeRequest() {
	}

	@Override
	protected void writePayload(DataOutput dataOutput) throws IOException {
		// The superclass writes the name first, and readFrom expects it in that position.
		super.writePayload(dataOutput);
		MBeanSerialization.writeAttributeInfo(dataOutput, attribute);
		ValueSerialization.writeValue(dataOutput, value, null);
	}

	@Override
	public void readFrom(PointerUtil dataInput, int version) throws IOException {
		super.readFrom(dataInput, version);

		attribute = MBeanSerialization.readAttributeInfo(dataInput);

		value = ValueSerialization.readValue(dataInput);
	}

	public MBeanAttributeInfo getAttribute() {
		return attribute;
	}

	public Object getValue() {
		return value;
	}
}
