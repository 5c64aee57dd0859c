package com.torrenex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One part of a transaction name: the value of its type, followed by its text.
 */
@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface Part {
	Type value() default Type.TEXT;
	String text() default "";
	int parameterIndex() default 0;

	/**
	 * How a class name is written, for CLASS and INSTANCE_CLASS.
	 */
	PackageMode packageMode() default PackageMode.FULL;

	/**
	 * Getters called one after the other on a PARAMETER or INSTANCE value, separated by dots, e.g.
	 * "getOrder.getId"; empty for the value itself.
	 */
	String getterChain() default "";

	enum Type {
		/** The text alone. */
		TEXT,
		CLASS,
		INSTANCE_CLASS,
		METHOD,
		PARAMETER,
		INSTANCE
	}
}
