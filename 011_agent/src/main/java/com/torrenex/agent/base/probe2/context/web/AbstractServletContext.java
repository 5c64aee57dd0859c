package com.torrenex.agent.base.probe2.context.web;

/**
 * A servlet API request context; it also reads the servlet path.
 */
public abstract class AbstractServletContext implements WebRequestContext {

    public abstract String getServletPath(Object request);

    public abstract boolean isAvailable();

    @Override
    public boolean isCompatible() {
        return isAvailable();
    }
}
