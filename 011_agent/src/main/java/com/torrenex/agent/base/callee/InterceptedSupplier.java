/*
 * Wraps a Supplier so that a ProbeHook runs before and after each get. The first hook call gets
 * the supplier and the two fixed arguments, and its result is passed to the second hook call,
 * which runs after the supplier returns or throws.
 */
package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Keep;
import com.torrenex.agent.base.probe2.ProbeHook;
import com.torrenex.agent.base.events.buffer.ProbeLogger;

import java.util.function.Supplier;

@Keep
public class InterceptedSupplier implements Supplier {
	private final Supplier supplier;
	private final ProbeHook interceptor;
	private final Object firstArg;
	private final Object secondArg;

	public InterceptedSupplier(Supplier supplier, ProbeHook interceptor, Object firstArg, Object secondArg) {
		this.supplier = supplier;
		this.interceptor = interceptor;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
	}

	@Override
	public Object get() {
		Object preResult;
		// A failing pre-hook is logged and replaced by null, so the wrapped supplier still runs.
		try {
			preResult = interceptor.invoke(supplier, firstArg, secondArg);
		} catch (Throwable e) {
			ProbeLogger.logThrowable(e);
			preResult = null;
		}
		try {
			return supplier.get();
		} finally {
			// Post-hook failures are logged and swallowed, so they never replace the supplier's
			// own result or exception.
			try {
				interceptor.invoke(preResult, supplier, firstArg, secondArg);
			} catch (Throwable e) {
				ProbeLogger.logThrowable(e);
			}
		}
	}
}
