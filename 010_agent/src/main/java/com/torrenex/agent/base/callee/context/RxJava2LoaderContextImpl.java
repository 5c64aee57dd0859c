/*
 * Supplies RxJava 2's FlowableOnSubscribe class, loaded by name, to the FlowableOnSubscribeWrapper
 * base through a shared INSTANCE.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.hook.reactive.FlowableOnSubscribeWrapper;

import org.jetbrains.annotations.NotNull;

public class RxJava2LoaderContextImpl extends FlowableOnSubscribeWrapper {

    public static final RxJava2LoaderContextImpl INSTANCE = new RxJava2LoaderContextImpl();

    @Override
    protected @NotNull
    Class loadFlowableOnSubscribeClass() throws ClassNotFoundException {
        // Class.forName throws ClassNotFoundException when RxJava 2 is not on the classpath.
        return Class.forName("io.reactivex.FlowableOnSubscribe");
    }
}
