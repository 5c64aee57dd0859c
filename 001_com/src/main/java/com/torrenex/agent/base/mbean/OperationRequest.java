/*
 * Carries an operation invocation: the MBean name, the operation descriptor and the argument
 * values. The wire form is the name, the operation info, an int count, then each value, and
 * readFrom reads the same sequence.
 */
package com.torrenex.agent.base.mbean;

import com.torrenex.agent.base.io.PointerUtil;
import com.torrenex.agent.base.jmx.MBeanSerialization;
import com.torrenex.agent.base.jmx.ValueSerialization;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanOperationInfo;

public class OperationRequest extends MBeanRequest {

	private MBeanOperationInfo operation;
	private Object[] parameters;

	public OperationRequest(String name, MBeanOperationInfo operation,
			Object[] parameters) {
		super(name);
		this.operation = operation;
		this.parameters = parameters;
	}

	public OperationRequest() {
	}

	@Override
	protected void writePayload(DataOutput dataOutput) throws IOException {
		super.writePayload(dataOutput);
		MBeanSerialization.writeOperationInfo(dataOutput, operation);
		// Null parameters are written as count 0, so after a round trip they come back as an empty
		// array, not null.
		if (parameters == null) {
			dataOutput.writeInt(0);
		} else {
			dataOutput.writeInt(parameters.length);
			for (Object parameter : parameters) {
				ValueSerialization.writeValue(dataOutput, parameter, null);
			}
		}
	}

	@Override
	public void readFrom(PointerUtil dataInput, int version) throws IOException {
		super.readFrom(dataInput, version);

		operation = MBeanSerialization.readOperationInfo(dataInput);

		int parametersLength = dataInput.readInt();
		// A negative count is rejected before any value is read; a count of 0 gives an empty
		// array.
		if (parametersLength < 0) {
			throw new IOException("Invalid parameter count: " + parametersLength);
		}
		List<Object> values = new ArrayList<Object>();
		for (int p = 0; p < parametersLength; p++) {
			values.add(ValueSerialization.readValue(dataInput));
		}
		parameters = values.toArray();
	}

	public MBeanOperationInfo getOperation() {
		return operation;
	}

	public Object[] getParameters() {
		return parameters;
	}

}
