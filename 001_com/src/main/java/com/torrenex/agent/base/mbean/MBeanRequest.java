package com.torrenex.agent.base.mbean;

import com.torrenex.agent.base.io.BinaryMessage;
import com.torrenex.agent.base.io.MessageInput;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Base for requests aimed at one MBean by its object name. The name is always written and read
 * first, so subclasses call super before their own fields.
 */
public abstract class MBeanRequest extends BinaryMessage {

	private String name;
	
	public MBeanRequest(String name) {
		this.name = name;
	}

	public MBeanRequest() {
	}

	@Override
	protected void writeTo(DataOutput dataOutput) throws IOException {
		dataOutput.writeUTF(name);
	}

	@Override
	public void readFrom(MessageInput dataInput, int version) throws IOException {
		name = dataInput.readUTF();
	}

	public String getName() {
		return name;
	}

}
