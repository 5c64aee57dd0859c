/*
 * Batches SampleResultEntry objects for transfer. write flushes EventDispatcher, then emits the
 * entry count, each entry, and a System.nanoTime timestamp. read consumes the same layout in that
 * order.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.calltree.EventDispatcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SampleResults extends TransferResult
{
	private long timestamp;
	private List<SampleResultEntry> samples = new ArrayList<SampleResultEntry>();

	public long getTimestamp()
	{
		return timestamp;
	}

	public List<SampleResultEntry> getSamples()
	{
		return samples;
	}

	public void setSamples(final List<SampleResultEntry> samples)
	{
		this.samples = samples;
	}

	@Override
	public void read(final SerializationContext serializationContext, final DataInputStream dataInputStream) throws IOException
	{
		final int count = dataInputStream.readInt();
		for (int i=0; i<count; i++)
		{
			final SampleResultEntry entry = new SampleResultEntry();
			entry.read(serializationContext, dataInputStream);
			// Entries are appended, so reading into a list that already holds samples keeps them.
			samples.add(entry);
		}
		timestamp = dataInputStream.readLong();
	}

	@Override
	public void write(final SerializationContext serializationContext, final DataOutputStream dataOutputStream) throws IOException
	{
		EventDispatcher.getInstance().flush();
		dataOutputStream.writeInt(samples.size());
		for (final SampleResultEntry entry : samples)
		{
			entry.write(serializationContext, dataOutputStream);
		}
		// nanoTime has no fixed origin, so this timestamp is comparable only with other nanoTime
		// readings from the sending JVM.
		dataOutputStream.writeLong(System.nanoTime());
	}
}
