package com.torrenex.agent.base.probe;

/**
 * A value of an intercepted call that a script reads by field name, such as a request header.
 */
public interface ContextValue {

	/**
	 * The field's value as text, null if there is none.
	 */
	String readField(String key);

	/**
	 * What the value is, for display.
	 */
	String describe();
}
