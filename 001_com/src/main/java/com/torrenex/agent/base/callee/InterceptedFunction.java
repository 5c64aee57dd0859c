package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Callee;
import com.torrenex.agent.base.interceptor.Interceptor;
import com.torrenex.agent.base.probe.ProbeLog;

import java.util.function.Function;

/** Delegating {@link Function} wrapper that invokes {@link Interceptor#enter} and {@link Interceptor#exit} around the delegated function. */
@Callee
public class InterceptedFunction implements Function {
	/** The delegate {@link Function} to call. */
	private final Function		function;
	/** The {@link Interceptor}. */
	private final Interceptor	interceptor;
	/** The interceptor context (passed to the {@link Interceptor}). */
	private final Object		context;
	/** The interceptor payload (passed to the {@link Interceptor}). */
	private final Object		payload;

	/**
	 * Creates a new delegating {@link Function} wrapper.
	 * @param function the delegate {@link Function}
	 * @param interceptor the {@link Interceptor}
	 * @param context the interceptor context (passed to the {@link Interceptor})
	 * @param payload the interceptor payload (passed to the {@link Interceptor})
	 */
	public InterceptedFunction(final Function function, final Interceptor interceptor, final Object context, final Object payload) {
		this.function = function;
		this.interceptor = interceptor;
		this.context = context;
		this.payload = payload;
	}

	@Override
	public Object apply(final Object value) {
		Object chainpayload = null;
		// A failing enter is logged and swallowed so the wrapped function still runs; exit then
		// receives a null chain payload.
		try {
			chainpayload = interceptor.enter(function, context, payload);
		} catch (final Throwable t) {
			ProbeLog.logException(t);
		}
		try {
			// exit sits in finally so it also fires when apply throws; its own failures are only
			// logged and never replace the function's result or exception.
			return function.apply(value);
		} finally {
			try {
				interceptor.exit(chainpayload, function, context, payload);
			} catch (final Throwable t) {
				ProbeLog.logException(t);
			}
		}
	}
}
