package com.torrenex.agent.base.probe2.context.web;

/**
 * A request context of a servlet API, which also knows the servlet path.
 */
public abstract class AbstractServletContext implements WebRequestContext {

	public abstract String getServletPath(Object request);

	/**
	 * Whether the servlet API could be read in this class loader.
	 */
	public abstract boolean isAvailable();

	@Override
	public boolean isCompatible() {
		return isAvailable();
	}
}
