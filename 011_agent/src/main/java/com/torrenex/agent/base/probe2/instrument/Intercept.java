package com.torrenex.agent.base.probe2.instrument;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One entry {@code __ejt_i_patch_<name>} of a probe's callee class, which bytecode patches and the agent's
 * additional interceptions call: it passes the arguments to the probe's handler of that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Intercept {
	String name();

	/**
	 * Flags of an additional interception, as in an interception definition; 0 for a patch entry.
	 */
	long flags() default 0;

	/**
	 * The kind of the one argument, VOID for none.
	 */
	ValueKind argType() default ValueKind.VOID;

	/**
	 * The kinds of several arguments.
	 */
	ValueKind[] parameters() default {};

	ValueKind returnType() default ValueKind.VOID;

	/**
	 * The argument that the handler's result replaces, -1 for none.
	 */
	int index() default -1;

	/**
	 * Whether the entry is left out where the patched library lacks it.
	 */
	boolean optional() default false;

	/**
	 * Whether the handler takes the library's accessor first.
	 */
	boolean withAccessor() default false;
}
