/*
 * Marks methods with a required string and an optional line string, kept in class files but
 * invisible to runtime reflection.
 */
package com.torrenex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Telemetry {
	String value();
	String line() default "";
}
