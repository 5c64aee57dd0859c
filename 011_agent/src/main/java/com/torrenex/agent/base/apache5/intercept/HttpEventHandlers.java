/*
 * Per-client adapter that the interceptor uses to read request details and to read or replace the
 * callbacks registered for one exchange. EventConsumer reads the current handlers through the
 * getters; the setters install replacements. The parameters are plain Objects, and each
 * implementation decides what a route, request or response is.
 */
package com.torrenex.agent.base.apache5.intercept;

import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public interface HttpEventHandlers
{
   /**
    * May return null; callers that use the result need to handle that case.
    */
   public @Nullable Object getContext(Object obj);

   public boolean isSecure(Object context);
   
   public @Nullable URI getUri(Object request);
   
   public @Nullable String getHostName(Object route);

   public @Nullable String getPath(Object request);
   
   public String getProtocol(Object request);

   // pass-through handlers
   public @Nullable BiConsumer getCompletionHandler(Object route);
      
   public void setCompletionHandler(Object route, BiConsumer consumer);

   public @Nullable BiConsumer getFailureHandler(Object top);
   
   public void setFailureHandler(Object top, BiConsumer handler);
   
   public @Nullable BiConsumer getResponseHandler(Object route);
   
   public void setResponseHandler(Object route, BiConsumer handler);
   
   public @Nullable BiConsumer getDataHandler(Object route);
   
   public void setDataHandler(Object route, BiConsumer handler);
   
   public @Nullable Consumer getEndHandler(Object route);
   
   public void setEndHandler(Object route, Consumer handler);
   
   public int getStatusCode(Object response);
   
   public void setHeader(Object request, String header, String value);
   
   public String getUserAgent(Object object);
}
