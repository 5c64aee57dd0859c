/*
 * Checks whether a temp file created on one side can be read on the other, in two phases chosen by
 * the parameter's create flag. In the create phase write makes a temp file open to all users and
 * sends its absolute path, and read sets "tempFileTransfer" to "true" only if that path exists and
 * is readable. Otherwise write stores the parameter's result in that attribute and deletes the
 * file at the parameter's path.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.parameter.FileTestParameter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class TempFileTestResult extends TransferResult
{
	private String path;

	public String getPath()
	{
		return path;
	}

	@Override
	public void read(final SerializationContext serializationContext, final DataInputStream dataInputStream) throws IOException
	{
		final boolean create = dataInputStream.readBoolean();
		if (create)
		{
			path = dataInputStream.readUTF();
			try
			{
				if (path.length() > 0)
				{
					final File file = new File(path);
					if (file.exists() && file.canRead())
					{
						serializationContext.setAttribute("tempFileTransfer", "true");
						return;
					}
				}
			}
			catch (Throwable t) {}
			serializationContext.setAttribute("tempFileTransfer", "false");
		}
	}

	@Override
	public void write(final SerializationContext serializationContext, final DataOutputStream dataOutputStream) throws IOException
	{
		final FileTestParameter parameter = (FileTestParameter)serializationContext.getAttribute("parameter");
		dataOutputStream.writeBoolean(parameter.isCreate());
		if (parameter.isCreate())
		{
			final File file = File.createTempFile("jf_test", ".test");
			// ownerOnly=false grants write and read to every user, so a process under another
			// account can open the file.
			file.setWritable(true, false);
			file.setReadable(true, false);
			dataOutputStream.writeUTF(file.getAbsolutePath());
		}
		else
		{
			serializationContext.setAttribute("tempFileTransfer", String.valueOf(parameter.getResult()));
			new File(parameter.getPath()).delete();
		}
	}
}
