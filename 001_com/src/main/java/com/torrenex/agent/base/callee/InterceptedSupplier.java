package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Callee;
import com.torrenex.agent.base.interceptor.Interceptor;
import com.torrenex.agent.base.probe.ProbeLog;

import java.util.function.Supplier;

/** Delegating {@link Supplier} wrapper that invokes {@link Interceptor#enter} and {@link Interceptor#exit} around the delegated supplier. */
@Callee
public class InterceptedSupplier implements Supplier {
	/** The delegate {@link Supplier} to call. */
	private final Supplier		supplier;
	/** The {@link Interceptor}. */
	private final Interceptor	interceptor;
	/** The interceptor context (passed to the {@link Interceptor}). */
	private final Object		context;
	/** The interceptor payload (passed to the {@link Interceptor}). */
	private final Object		payload;

	/**
	 * Creates a new delegating {@link Supplier} wrapper.
	 * @param supplier the delegate {@link Supplier}
	 * @param interceptor the {@link Interceptor}
	 * @param context the interceptor context (passed to the {@link Interceptor})
	 * @param payload the interceptor payload (passed to the {@link Interceptor})
	 */
	public InterceptedSupplier(final Supplier supplier, final Interceptor interceptor, final Object context, final Object payload) {
		this.supplier = supplier;
		this.interceptor = interceptor;
		this.context = context;
		this.payload = payload;
	}

	@Override
	public Object get() {
		Object chainpayload = null;
		// A failing enter is logged and swallowed so the supplier still runs; exit then receives a
		// null chain payload.
		try {
			chainpayload = interceptor.enter(supplier, context, payload);
		} catch (final Throwable t) {
			ProbeLog.logException(t);
		}
		try {
			// exit sits in finally so it also fires when get throws; its own failures are only
			// logged and never replace the supplier's result or exception.
			return supplier.get();
		} finally {
			try {
				interceptor.exit(chainpayload, supplier, context, payload);
			} catch (final Throwable t) {
				ProbeLog.logException(t);
			}
		}
	}
}
