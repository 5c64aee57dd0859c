package com.torrenex.agent.parameter;

/**
 * The parameter of a request of the server, which the result that answers it finds in the context's
 * attribute "parameter".
 */
public class ParameterHolder {

	private final Object value;

	public ParameterHolder(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
