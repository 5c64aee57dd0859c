/*
 * Base for MBean requests: holds the target ObjectName string. Subclasses call super first in
 * writePayload and readFrom, so the name always leads the payload.
 */
package com.torrenex.agent.base.mbean;

import com.torrenex.agent.base.io.PayloadSerializable;
import com.torrenex.agent.base.io.PointerUtil;

import java.io.DataOutput;
import java.io.IOException;

public abstract class MBeanRequest extends PayloadSerializable {

	private String name;
	
	public MBeanRequest(String name) {
		this.name = name;
	}

	public MBeanRequest() {
	}

	@Override
	protected void writePayload(DataOutput dataOutput) throws IOException {
		// writeUTF throws NullPointerException for a null name, so only requests built with a name
		// can be written.
		dataOutput.writeUTF(name);
	}

	@Override
	public void readFrom(PointerUtil dataInput, int version) throws IOException {
		name = dataInput.readUTF();
	}

	public String getName() {
		return name;
	}

}
