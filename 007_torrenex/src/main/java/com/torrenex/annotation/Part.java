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
