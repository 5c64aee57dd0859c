package com.torrenex.agent.instrument.rule;

/**
 * What is woven into an instrumented method for one definition: calls on entry, before a return and when
 * an exception leaves the method.
 */
public interface Rule {

	boolean isEnterEnabled();

	boolean isReturnEnabled();

	boolean isExceptionEnabled();

	/**
	 * Whether static methods are instrumented too.
	 */
	boolean appliesToStatic();

	/**
	 * Whether the calls after the body use the receiver, or its arguments.
	 */
	boolean needsOwner();

	boolean needsArguments();
}
