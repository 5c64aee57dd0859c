/*
 * Names io.reactivex.FlowableOnSubscribe as the class LoaderContext targets. It is loaded by name,
 * so if RxJava 2 is absent this throws ClassNotFoundException.
 */
package com.torrenex.agent.base.callee.context.httpclient;

import com.torrenex.agent.base.apache5.intercept.LoaderContext;

import org.jetbrains.annotations.NotNull;

public class RxJava2LoaderContextImpl extends LoaderContext {

	public static final RxJava2LoaderContextImpl INSTANCE = new RxJava2LoaderContextImpl();

	@Override
	@NotNull
	protected Class getTargetClass() throws ClassNotFoundException {
		return Class.forName("io.reactivex.FlowableOnSubscribe");
	}
}
