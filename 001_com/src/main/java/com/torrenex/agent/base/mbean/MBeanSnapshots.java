/*
 * Builds byte arrays that answer MBean queries: a snapshot of registered names, info and attribute
 * values for one MBean, and the results of operation and attribute requests. Each method resets
 * one static buffer, writes through one static stream and returns toByteArray. Because that buffer
 * and stream are shared, calls must not overlap. Operation and attribute requests are decoded from
 * raw bytes and their replies come from MBeanCall.execute.
 */
package com.torrenex.agent.base.mbean;

import com.torrenex.agent.base.io.ExtendedDataInputStream;
import com.torrenex.agent.base.jmx.MBeanRegistry;
import com.torrenex.agent.base.jmx.MBeanSerialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MBeanSnapshots {
	private static final boolean noPlatformMBean = Boolean
			.getBoolean("jprofiler.noPlatformMBean");

	/**
	 * Reset at the start of every method; no method reads it afterwards, only copies it out.
	 */
	private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private static DataOutputStream output = new DataOutputStream(buffer);

	/**
	 * With refresh set, and unless the jprofiler.noPlatformMBean property is true, the platform
	 * server is initialized and everything is registered first. Layout: the snapshot's duration in
	 * nanoseconds, the notify flag and the fresh flag, then a count and the names only when fresh,
	 * so a reader must check the fresh flag before reading names.
	 */
	static byte[] writeMBeanState(boolean refresh) throws IOException {
		if (refresh && !noPlatformMBean) {
			MBeanRegistry.initPlatformServer();
			MBeanRegistry.registerAll();
		}

		buffer.reset();
		long start = System.nanoTime();
		MBeanRegistry.Snapshot snapshot = MBeanRegistry.snapshot();

		output.writeLong(System.nanoTime() - start);
		output.writeBoolean(snapshot.hasNotify());
		output.writeBoolean(snapshot.isFresh());

		if (snapshot.isFresh()) {
			Set mbeans = snapshot.getNames();

			output.writeInt(mbeans.size());

			for (String mbean : (Set<String>) mbeans) {
				MBeanSerialization.writeString(output, mbean);
			}
		}

		return buffer.toByteArray();
	}

	/**
	 * Returns null when JMX isn't supported. Lookup failures are logged and leave info or values
	 * null; those are still written, and the two leading booleans tell the reader which sections
	 * follow.
	 */
	static byte[] writeMBeanInfo(String name, boolean includeInfo,
			boolean includeAttributes) throws IOException {
		if (!MBeanRegistry.supported) {
			return null;
		}

		buffer.reset();

		MBeanInfo info = null;
		AttributeList values = null;

		try {
			ObjectName objectName = ObjectName.getInstance(name);
			MBeanServer server = MBeanRegistry.findServer(objectName);

			if (server != null) {
				info = server.getMBeanInfo(objectName);

				// Attributes are read only when info was found, so values stays null when there is
				// no server or no info.
				if (info != null && includeAttributes) {
					values = MBeanRegistry.getAttributeList(objectName, server,
							info);
				}
			}
		} catch (Throwable t) {
			MBeanRegistry.getLogger().logError(t);
		}

		if (includeInfo) {
			output.writeBoolean(true);
			MBeanSerialization.writeMBeanInfo(output, info);
		} else {
			output.writeBoolean(false);
		}

		if (includeAttributes) {
			output.writeBoolean(true);
			MBeanSerialization.writeAttributeValues(output, info, values);
		} else {
			output.writeBoolean(false);
		}

		return buffer.toByteArray();
	}

	static byte[] executeOperation(byte[] array) throws IOException {
		if (!MBeanRegistry.supported) {
			return null;
		}
		OperationRequest request = new OperationRequest();
		// Decodes the request from the raw bytes with a fixed format version before anything is
		// written.
		request.readFrom(new ExtendedDataInputStream(new ByteArrayInputStream(array)), 66);
		OperationCall call = new OperationCall();
		buffer.reset();
		// The reply holds the two error strings followed by the result value, the layout of
		// OperationCall.execute.
		call.execute(request, output);
		return buffer.toByteArray();
	}

	static byte[] executeAttribute(byte[] array) throws IOException {
		if (!MBeanRegistry.supported) {
			return null;
		}
		AttributeRequest request = new AttributeRequest();
		request.readFrom(new ExtendedDataInputStream(new ByteArrayInputStream(array)), 66);
		AttributeCall call = new AttributeCall();
		buffer.reset();
		// The reply holds only the two error strings written by MBeanCall.execute.
		call.execute(request, output);
		return buffer.toByteArray();
	}
}
