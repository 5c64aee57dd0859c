/*
 * Carries a host name and port, but neither direction touches the stream. write logs the value of
 * the ParameterHolder stored under the "parameter" attribute and marks the context handled, while
 * read copies hostName and hostPort from context attributes.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.parameter.ParameterHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HostConfigResult extends TransferResult
{
	private String hostName;
	private int hostPort;

	@Override
	public void write(SerializationContext serializationContext, DataOutputStream dataOutputStream) throws IOException
	{
		final ParameterHolder parameter = (ParameterHolder)serializationContext.getAttribute("parameter");
		AgentLog.info(String.valueOf(parameter.getValue()));
		serializationContext.setHandled(true);
	}

	@Override
	public void read(SerializationContext serializationContext, DataInputStream dataInputStream) throws IOException
	{
		hostName = (String)serializationContext.getAttribute("hostName");
		// Unboxing throws NullPointerException if no "hostPort" attribute is set.
		hostPort = (Integer)serializationContext.getAttribute("hostPort");
	}

	public String getHostName()
	{
		return hostName;
	}

	public int getHostPort()
	{
		return hostPort;
	}
}
