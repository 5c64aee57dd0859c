package com.torrenex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose public methods' calls are transactions, static methods only if asked for. Kept in
 * the class file, where the agent reads it.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ClassTransaction {
	String group() default "";
	Inheritance inheritance() default @Inheritance;
	Part[] naming() default { @Part(value = Part.Type.CLASS, text = "."), @Part(Part.Type.METHOD) };
	ReentryInhibition reentryInhibition() default ReentryInhibition.NONE;
	boolean staticMethods() default false;
}
