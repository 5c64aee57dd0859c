package com.torrenex.agent.core.probe.spec;

import com.torrenex.agent.core.probe.annotation.JavaType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A handler method of a probe: its name, the instrumentation flags, and the types of its argument and
 * result.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface MethodSpec {

	String name();

	int flags() default 0;

	JavaType paramType() default JavaType.VOID;

	JavaType returnType() default JavaType.VOID;
}
