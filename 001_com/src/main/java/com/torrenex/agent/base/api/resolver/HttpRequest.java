package com.torrenex.agent.base.api.resolver;

/**
 * The request that a generic URL resolver script gets: the request path, whatever the server API.
 */
public interface HttpRequest
{
    String getPath();
}
