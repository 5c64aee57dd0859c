package com.torrenex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Whether a transaction annotation applies to the subclasses and implementations of the annotated class
 * too, which of them (the filter on their names) and which of their methods (only those the annotated class
 * declares, if implementingOnly).
 */
@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface Inheritance {
	Mode value() default Mode.NONE;
	boolean implementingOnly() default false;
	String filter() default "*";
	FilterType filterType() default FilterType.WILDCARD;

	enum Mode {
		/** The annotated class alone. */
		NONE,
		/** Its subclasses too, whose transactions are named with the annotated class's name. */
		WITH_SUPERCLASS_NAME
	}
}
