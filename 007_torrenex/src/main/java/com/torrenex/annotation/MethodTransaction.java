package com.torrenex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose calls are transactions. The name is joined from the naming parts; without
 * them it is the class name, a dot and the method name. Kept in the class file, where the agent
 * reads it.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface MethodTransaction {
	Part[] naming() default { @Part(value = Part.Type.CLASS, text = "."), @Part(Part.Type.METHOD) };
	String group() default "";
	Inheritance inheritance() default @Inheritance;
	ReentryInhibition reentryInhibition() default ReentryInhibition.NONE;
}
