/*
 * A call-tree metrics node that also acts as a labelled value: its label is the node's payload
 * text and its type code separates payload kinds. The base class stores no event kind or control
 * object, so its getters return null or 0 and setEventInfo does nothing. EventPayload stores both,
 * and its copy turns it into a plain Payload with the same key and timings but without the control
 * object.
 */
package com.torrenex.agent.base.probe3;

import com.torrenex.agent.base.label.LabelledValue;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.events.buffer.ProbeContext;

public class Payload extends MetricsNode implements LabelledValue
{
	/**
	 * Default type code for payloads.
	 */
	public final static int DEFAULT_TYPE = 0;
	private final int type;

	/**
	 * Create a new payload instance.
	 * 
	 * @param type
	 *            the payload type, 0 is the default type
	 */
	public Payload(int type)
	{
		this.type = type;
	}

	public Payload(ProbeContext ctx, String payload, int type)
	{
		super(ctx, payload);
		this.type = type;
	}

	Payload(Object key, int type)
	{
		super(key);
		this.type = type;
	}

	@Override
	public int getTypeCode()
	{
		return type;
	}
	
	@Override
	public Enum<?> getKind()
	{
		return null;
	}

	/**
	 * Get the event ordinal for this payload, or zero.
	 */
	public int getEventOrdinal()
	{
		return 0;
	}

	/**
	 * Get the optional control object for this payload.
	 */
	@Override
	public Object getValue()
	{
		return null;
	}

	@Override
	public String getLabel()
	{
		// payload is the inherited key; a node with no name gives a null label.
		return payload == null ? null : payload.toString();
	}

	/**
	 * Return a copy of this payload for recording; the base class returns itself.
	 */
	public Payload copy()
	{
		// A plain payload holds no event data, so it can be recorded as it is.
		return this;
	}

	public static Payload create(int payloadId, Enum<?> eventType, Object controlObject)
	{
		// Only when both the event type and the control object are null is the lighter plain
		// Payload used.
		return (eventType == null && controlObject == null) ? new Payload(payloadId) : new EventPayload(payloadId, eventType, controlObject);
	}

	public void setEventInfo(Object controlObject, Enum<?> eventType)
	{
	}

	public static int ordinalOf(final Enum<?> eventType)
	{
		// Maps null to 0 so callers need no null check.
		return eventType == null ? 0 : eventType.ordinal();
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Payload{");
		builder.append("name=").append(getLabel());
		builder.append(", eventType=").append(getKind());
		builder.append(", controlObject=").append(getValue());
		builder.append("}");
		return builder.toString();
	}

	public static class EventPayload extends Payload
	{
		private Enum<?> eventType;
		private Object controlObject;

		public EventPayload(int type)
		{
			super(type);
		}

		EventPayload(int payloadId, Enum<?> eventType, Object controlObject)
		{
			super(payloadId);
			this.eventType = eventType;
			this.controlObject = controlObject;
		}

		@Override
		public Enum<?> getKind()
		{
			return eventType;
		}
		
		@Override
		public int getEventOrdinal()
		{
			return ordinalOf(eventType);
		}

		@Override
		public Object getValue()
		{
			return controlObject;
		}

		@Override
		public void setEventInfo(Object controlObject, Enum<?> eventType)
		{
			this.eventType = eventType;
			this.controlObject = controlObject;
		}

		@Override
		public Payload copy()
		{
			// Uses the package-private key constructor, so the copy keeps the same payload key and
			// type code and copies the tree id, timings and count, but not the event type or
			// control object.
			Payload copy = new Payload(payload, getTypeCode());
			copy.treeId = treeId;

			copy.timestamp = timestamp;
			copy.runTime = runTime;
			copy.waitTime = waitTime;
			copy.blockTime = blockTime;
			copy.netTime = netTime;
			copy.startTime = startTime;
			copy.count = count;

			return copy;
		}
	}
}
