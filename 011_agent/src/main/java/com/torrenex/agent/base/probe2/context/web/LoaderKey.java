package com.torrenex.agent.base.probe2.context.web;

/**
 * Identifies the set of script classes that the HTTP server probe resolves in one class loader; a request
 * context keeps what it resolved for the key it was given last.
 */
public final class LoaderKey {
}
