package com.torrenex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One part of a transaction name: fixed text, or a value of the call.
 */
@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface NamingPart {
	Kind value() default Kind.TEXT;

	String text() default "";

	enum Kind {
		/** the text of the part */
		TEXT,
		/** the name of the class */
		CLASS,
		/** the value of the parameter */
		PARAMETER
	}
}
