/*
 * Gives typed access to the request and response of one HTTP client through plain Object
 * parameters, and wraps a body handler for a span.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.util.ContextHolder;

import java.net.URI;

public interface HttpClientHelper<T>
{
   Object trackBody(Object bodyHandler, ContextHolder<T> context, T requestSpan, boolean trackInitial);
   
   int getStatusCode(Object response);

   URI getRequestUri(Object request);
   
   String getHost(Object request);

   String getRequestMethod(Object request);
}
