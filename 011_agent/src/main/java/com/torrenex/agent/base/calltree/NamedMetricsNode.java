package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.events.buffer.ProbeContext;

/**
 * A node named by an event descriptor, with a value attached and a type code.
 */
public class NamedMetricsNode extends MetricsNode {

	private final int typeCode;

	public NamedMetricsNode(Object descriptor, Object value, int typeCode) {
		super(descriptor);
		this.typeCode = typeCode;
		setAttachedValue(value);
	}

	public NamedMetricsNode(ProbeContext context, String descriptor, Object value, int typeCode) {
		super(context, descriptor);
		this.typeCode = typeCode;
		setAttachedValue(value);
	}

	@Override
	public int getTypeCode() {
		return typeCode;
	}
}
