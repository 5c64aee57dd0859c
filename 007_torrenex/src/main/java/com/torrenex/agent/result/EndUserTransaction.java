/*
 * Accumulates a count and a summed duration for one kind of transaction and moves both over the
 * transfer stream as two longs. record adds one occurrence, add adds a batch, merge folds in
 * another instance, and reset zeroes both. read consumes count then duration, the same order write
 * emits them.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EndUserTransaction implements Transferable
{
	protected long count;
	protected long duration;

	/**
	 * Each call counts exactly one occurrence; e.g. record(5) then record(7) leaves count 2 and
	 * duration 12.
	 */
	public void record(final long duration)
	{
		count++;
		this.duration += duration;
	}

	public void reset()
	{
		count = 0;
		duration = 0;
	}

	public long getCount()
	{
		return count;
	}

	public long getDuration()
	{
		return duration;
	}

	public void merge(final EndUserTransaction transactionService)
	{
		count += transactionService.count;
		duration += transactionService.duration;
	}

	public void add(final long hits, final long hitDuration)
	{
		count += hits;
		duration += hitDuration;
	}

	@Override
	public void read(final SerializationContext context, final DataInputStream dataInputStream) throws IOException
	{
		count = dataInputStream.readLong();
		duration = dataInputStream.readLong();
	}

	@Override
	public void write(final SerializationContext context, final DataOutputStream dataOutputStream) throws IOException
	{
		dataOutputStream.writeLong(count);
		dataOutputStream.writeLong(duration);
	}

	@Override
	public boolean isAvailable(final SerializationContext context)
	{
		return true;
	}

	@Override
	public String toString()
	{
		return "AgentEndUserTransaction{" +
				"count=" + count +
				", duration=" + duration +
				'}';
	}
}
