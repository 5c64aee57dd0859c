package com.torrenex.agent.base.probe2.context.web;

/**
 * Identifies the class loader of a web application for the header describers resolved for it; it
 * is compared by identity.
 */
public final class LoaderKey {
    private final String name;

    public LoaderKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
