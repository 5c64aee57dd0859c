/*
 * Wraps one string as a bean whose changes fire a content event and which travels on the wire as a
 * single UTF string.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;
import com.torrenex.agent.config.base.AbstractXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PackageEntry extends AbstractXmlBean implements Transferable {
	public static final String PROPERTY_CONTENT = "content";

	private String content = "";

	public PackageEntry() {
	}

	public PackageEntry(final String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Goes through the String overload, so assigning equal text fires nothing and leaves the
	 * modified flag unchanged.
	 */
	public void setContent(final String content) {
		String oldValue = this.content;
		this.content = content;
		firePropertyChange(PROPERTY_CONTENT, oldValue, content);
	}

	@Override
	public void read(SerializationContext serializationContext, DataInputStream dis) throws IOException {
		// Assigns directly without an event, so reading does not mark the bean modified. It must
		// mirror write's single UTF field.
		content = dis.readUTF();
	}

	@Override
	public void write(SerializationContext serializationContext, DataOutputStream dos) throws IOException {
		dos.writeUTF(content);

	}

	@Override
	public boolean isAvailable(SerializationContext serializationContext) {
		return true;
	}
}
