/*
 * Turns a single MethodTransaction annotation into a naming interception. Every setting is read
 * straight from that annotation, and the interception always reports itself as a method
 * interception that covers static methods.
 */
package com.torrenex.agent.interception;

import org.objectweb.asm.Type;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.transaction.owner.InterceptionOwner;
import com.torrenex.agent.transaction.owner.type.ClassOwnerType;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;

/**
 * Intercepts a method that has been directly annotated with a {@link MethodTransaction}.
 */
public class MethodInterception extends NamingInterception {
    private final MethodTransaction methodAnnotation;

    public MethodInterception(InterceptionOwner owner, Handler handler, MethodTransaction methodAnnotation, String declaringClassName) {
        super(owner, null, handler, declaringClassName);
        this.methodAnnotation = methodAnnotation;
    }

    public ClassOwnerType getTypedOwner() {
        // Throws ClassCastException unless the owner is a ClassOwnerType; getOwner relies on this
        // cast.
        return (ClassOwnerType) super.getOwner();
    }

    @Override
    public String getGroup() {
        return methodAnnotation.group();
    }

    @Override
    public ReentryInhibition getReentryInhibition() {
        return methodAnnotation.reentryInhibition();
    }

    @Override
    public boolean isStaticMethods() {
        // Fixed to true whatever the annotation holds.
        return true;
    }

    @Override
    public boolean isMethodInterception() {
        return true;
    }

    @Override
    public Annotation getAnnotation() {
        return methodAnnotation;
    }

    @Override
    public Advice buildAdvice(String declaringClassName, String methodName, boolean instanceMethod, Type[] parameterTypes) {
        // Unlike the class variant, the given class name is used as is, without resolveName, so an
        // owner that asks for the declaring class name does not change the built name.
        return buildNamedAdvice(methodAnnotation.naming(), declaringClassName, methodName, instanceMethod, parameterTypes);
    }

    @Override
    public String toString() {
        return "DevOpsConcreteMethodInterception{" +
                "methodTransaction=" + methodAnnotation +
                '}';
    }

    @Override
    public InterceptionOwner getOwner() {
        return getTypedOwner();
    }
}
