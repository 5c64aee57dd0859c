/*
 * Holds one sampled transaction (name, depth, policy event type, start time and call tree)
 * together with event payloads, and serializes everything except the named payload groups and the
 * VM name. Payloads are kept in maps that use each payload as its own key, so an equal payload is
 * merged into the stored one instead of being added. write first emits a table of string-to-id
 * entries built by the payloads themselves. It then publishes that table as the "payloadLookupMap"
 * context attribute while the payloads are written; read rebuilds and publishes the table the same
 * way before reading them, and both clear it afterwards.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.payload.EventPayload;
import com.torrenex.agent.payload.PayloadLookup;
import com.torrenex.agent.util.IoUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SampleResultEntry implements Transferable
{
	private String transactionName;
	private int depth;
	private PolicyEventType policyEventType;
	private long startTime;
	private final CallTreeNode sampleContext;
	/**
	 * Maps each payload to the stored instance equal to it, so putIntoMap can find and merge into
	 * that instance; this is the only payload map that write sends and read fills.
	 */
	private Map<EventPayload, EventPayload> payloadLookup;
	/**
	 * Payload groups by name, filled only by addPayload and never written to the stream.
	 */
	private transient Map<String, Map<EventPayload, EventPayload>> transientPayloads;
	/**
	 * Not part of the stream; only setVmName sets it.
	 */
	private transient String vmName;

	/**
	 * Used by SampleResults.read before read fills the fields; sampleContext is final, so it
	 * starts as an empty CallTreeNode that read fills in place.
	 */
	SampleResultEntry()
	{
		this.sampleContext = new CallTreeNode();
	}

	public SampleResultEntry(final String transactionName, final int depth, final PolicyEventType policyEventType, final long startTime,
						   final CallTreeNode sampleContext, final Map<EventPayload, EventPayload> payloadLookup)
	{
		this.transactionName = transactionName;
		this.depth = depth;
		this.policyEventType = policyEventType;
		this.startTime = startTime;
		this.sampleContext = sampleContext;
		this.payloadLookup = payloadLookup;
	}

	public Set<String> getPayloadNames()
	{
		if (transientPayloads == null)
			return Collections.emptySet();
		else
			return transientPayloads.keySet();
	}

	/**
	 * A null name selects the serialized payloadLookup, any other name the matching
	 * transientPayloads group; any missing map yields an empty set.
	 */
	public Set<EventPayload> getPayloadKeys(final String name)
	{
		if (name == null)
		{
			if (payloadLookup != null)
				return payloadLookup.keySet();
		}
		else
		{
			if (transientPayloads != null)
			{
				final Map<EventPayload, EventPayload> map = transientPayloads.get(name);
				if (map != null)
					return map.keySet();
			}
		}
		return Collections.emptySet();
	}

	public void addPayload(final EventPayload payload, final String name)
	{
		if (transientPayloads == null)
			transientPayloads = new HashMap<String, Map<EventPayload, EventPayload>>();
		Map<EventPayload, EventPayload> map = transientPayloads.get(name);
		if (map == null)
		{
			map = new HashMap<EventPayload, EventPayload>();
			transientPayloads.put(name, map);
		}
		// Passes copy=true, so a payload new to the group is stored as payload.copy() rather than
		// the caller's instance, unlike addLookup.
		putIntoMap(map, payload, true);
	}

	public void addLookup(final EventPayload payload)
	{
		if (payloadLookup == null)
			payloadLookup = new HashMap<EventPayload, EventPayload>();
		putIntoMap(payloadLookup, payload, false);
	}

	/**
	 * If an equal payload is already stored, the incoming one is merged into it and the map is
	 * unchanged in size; otherwise the payload, or its copy when copy is true, becomes both key
	 * and value.
	 */
	private static void putIntoMap(final Map<EventPayload, EventPayload> map, final EventPayload payload, final boolean copy)
	{
		final EventPayload mapPayload = map.get(payload);
		if (mapPayload == null)
		{
			final EventPayload newPayload = copy ? payload.copy() : payload;
			map.put(newPayload, newPayload);
		}
		else
			mapPayload.merge(payload);
	}

	@Override
	public void read(final SerializationContext serializationContext, final DataInputStream dataInputStream) throws IOException
	{
		transactionName = dataInputStream.readUTF();
		// depth travels as a short, so values outside that range change; e.g. 40000 is written as
		// its low 16 bits and reads back as -25536.
		depth = dataInputStream.readShort();
		policyEventType = PolicyEventType.getBySamplingIdentifier(dataInputStream.readByte());
		startTime = dataInputStream.readLong();
		sampleContext.read(serializationContext, dataInputStream);
		// The flag mirrors write: false means payloadLookup was null on the sending side, and it
		// stays null here.
		if (dataInputStream.readBoolean())
		{
			final Map<Integer, String> payloadLookupMap = new HashMap<Integer, String>();
			final int c = dataInputStream.readInt();
			for (int i=0; i<c; i++)
			{
				final int id = dataInputStream.readInt();
				final String key = dataInputStream.readUTF();
				payloadLookupMap.put(id, key);
			}
			// The id-to-string table is visible through the context only while the PayloadLookup
			// records are read; the finally block removes it even when reading fails. Records go
			// through addLookup, so equal ones are merged again.
			serializationContext.setAttribute("payloadLookupMap", payloadLookupMap);
			try
			{
				final int count = dataInputStream.readInt();
				for (int i=0; i<count; i++)
				{
					final PayloadLookup lookup = new PayloadLookup();
					lookup.read(serializationContext, dataInputStream);
					addLookup(lookup);
				}
			}
			finally
			{
				serializationContext.setAttribute("payloadLookupMap", null);
			}
		}
	}

	@Override
	public void write(final SerializationContext serializationContext, final DataOutputStream dataOutputStream) throws IOException
	{
		// writeUTF throws if the encoded string exceeds 65535 bytes; capping at 10000 characters
		// keeps it at most 30000 bytes even at three bytes per character.
		if (transactionName.length() > 10000)
			dataOutputStream.writeUTF(transactionName.substring(0, 10000));
		else
			dataOutputStream.writeUTF(transactionName);
		dataOutputStream.writeShort(depth);
		dataOutputStream.writeByte(policyEventType.getSamplingIdentifier());
		dataOutputStream.writeLong(startTime);
		sampleContext.write(serializationContext, dataOutputStream);
		if (payloadLookup == null)
			dataOutputStream.writeBoolean(false);
		else
		{
			dataOutputStream.writeBoolean(true);
			// Ids start at 1; each assignLookupIds call receives the next free id and its return
			// value becomes the start for the next payload, so all payloads share one string-to-id
			// table.
			int id = 1;
			final Map<String, Integer> payloadLookupMap = new HashMap<String, Integer>();
			for (final EventPayload payload : payloadLookup.keySet())
			{
				id = payload.assignLookupIds(payloadLookupMap, id);
			}
			dataOutputStream.writeInt(payloadLookupMap.size());
			for (final Map.Entry<String, Integer> entry : payloadLookupMap.entrySet())
			{
				dataOutputStream.writeInt(entry.getValue());
				IoUtil.writeString(dataOutputStream, entry.getKey());
			}
			// Payloads are written while the table is published, in the same keySet order and
			// number announced just before.
			serializationContext.setAttribute("payloadLookupMap", payloadLookupMap);
			try
			{
				dataOutputStream.writeInt(payloadLookup.size());
				for (final EventPayload payload : payloadLookup.keySet())
				{
					payload.write(serializationContext, dataOutputStream);
				}
			}
			finally
			{
				serializationContext.setAttribute("payloadLookupMap", null);
			}
		}
	}

	public PolicyEventType getPolicyEventType()
	{
		return policyEventType;
	}

	public String getTransactionName()
	{
		return transactionName;
	}

	public int getDepth()
	{
		return depth;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(final long startTime)
	{
		this.startTime = startTime;
	}

	public CallTreeNode getSampleContext()
	{
		return sampleContext;
	}

	@Override
	public boolean isAvailable(final SerializationContext context)
	{
		return true;
	}

	public void setVmName(final String vmName)
	{
		this.vmName = vmName;
	}

	public String getVmName()
	{
		return vmName;
	}

	@Override
	public String toString()
	{
		return "SampleResultEntry{" +
				"transactionName='" + transactionName + '\'' +
				", startTime=" + startTime +
				", vmName='" + vmName + '\'' +
				'}';
	}
}
