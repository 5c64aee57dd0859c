/*
 * Wraps a Function so that a ProbeHook runs before and after each apply. The first hook call gets
 * the function and the two fixed arguments, and its result is passed to the second hook call,
 * which runs after the function returns or throws.
 */
package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Keep;
import com.torrenex.agent.base.probe2.ProbeHook;
import com.torrenex.agent.base.events.buffer.ProbeLogger;

import java.util.function.Function;

@Keep
public class InterceptedFunction implements Function {
	private final Function function;
	private final ProbeHook interceptor;
	private final Object firstArg;
	private final Object secondArg;

	public InterceptedFunction(Function function, ProbeHook interceptor, Object firstArg, Object secondArg) {
		this.function = function;
		this.interceptor = interceptor;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
	}

	@Override
	public Object apply(Object t) {
		Object preResult;
		// A failing pre-hook is logged and replaced by null, so the wrapped function still runs.
		try {
			preResult = interceptor.invoke(function, firstArg, secondArg);
		} catch (Throwable e) {
			ProbeLogger.logThrowable(e);
			preResult = null;
		}
		try {
			return function.apply(t);
		} finally {
			// Post-hook failures are logged and swallowed, so they never replace the function's
			// own result or exception.
			try {
				interceptor.invoke(preResult, function, firstArg, secondArg);
			} catch (Throwable e) {
				ProbeLogger.logThrowable(e);
			}
		}
	}
}
