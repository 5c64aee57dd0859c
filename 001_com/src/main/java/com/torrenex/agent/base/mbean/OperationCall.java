/*
 * Invokes one MBean operation and adds its result value to MBeanCall's reply. execute writes the
 * two error strings and then the result; readFields reads them in the same order.
 */
package com.torrenex.agent.base.mbean;

import com.torrenex.agent.base.jmx.MBeanRegistry;
import com.torrenex.agent.base.jmx.ValueSerialization;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class OperationCall extends MBeanCall<OperationRequest> {

	private Object result;

	@Override
	public void readFields(DataInput dataInput, int version) throws IOException {
		super.readFields(dataInput, version);

		result = ValueSerialization.readValue(dataInput);
	}

	@Override
	public void execute(OperationRequest request, DataOutputStream output)
			throws IOException {
		// result stays null when the server is missing or the invocation fails; null is still
		// written, so the reader's field order stays aligned.
		super.execute(request, output);

		ValueSerialization.writeValue(output, result, null);
	}

	@Override
	protected void invoke(OperationRequest request, ObjectName objectName,
			MBeanServer server) throws Exception {
		result = MBeanRegistry.invokeOperation(objectName, server,
				request.getOperation(), request.getParameters());
	}

	public Object getResult() {
		return result;
	}

}
