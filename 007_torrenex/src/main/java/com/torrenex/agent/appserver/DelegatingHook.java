/*
 * Supplies the HookHandler that subclass advice reports through, by default one backed by the
 * current thread's call stack and the global tracer switch. setHandler replaces it and returns
 * this, so it can be chained after construction.
 */
package com.torrenex.agent.appserver;

import com.torrenex.agent.core.CallStack;
import com.torrenex.agent.core.CallTracer;
import com.torrenex.agent.core.InstrumentationHook;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ProbeControl;

/**
 * Provide a default implementation of {@link HookHandler}.
 */
public abstract class DelegatingHook extends AbstractInterceptor {

	private HookHandler handler = new DefaultHandler();

	/**
	 * Set the {@link HookHandler}.
	 *
	 * @param handler new value
	 * @return self for chaining
	 */
	public DelegatingHook setHandler(final HookHandler handler) {
		this.handler = handler;
		return this;
	}

	@Override
	protected HookHandler getDebugger() {
		return handler;
	}

	/**
	 * Forwards to static agent state: the current call stack, the report-or-rethrow helper with
	 * its flag set to true, and whether the tracer is enabled.
	 */
	private class DefaultHandler implements HookHandler {

		@Override
		public InstrumentationHook openScope() {
			return CallStack.getCurrent();
		}

		@Override
		public void onError(final Throwable e) throws Throwable {
			ProbeControl.reportOrRethrow(e, true);
		}

		@Override
		public boolean getConfig() {
			return CallTracer.isEnabled();
		}

	}

}
