package com.torrenex.agent.base.callee.context.httpclient;

import com.torrenex.agent.base.core.api.context.LoaderContext;

import org.jetbrains.annotations.NotNull;

public class RxJava2LoaderContextImpl extends LoaderContext {

    public static final RxJava2LoaderContextImpl INSTANCE = new RxJava2LoaderContextImpl();
    
    @Override
    @NotNull
    protected Class getSourceClass() throws ClassNotFoundException {
        return Class.forName("io.reactivex.FlowableOnSubscribe");
    }

}
