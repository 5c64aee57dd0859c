/*
 * Picks one HttpClientHelper when the class is initialised, and every static method forwards to
 * it. On a runtime whose java.version does not start with "1.", and where
 * java.net.http.HttpResponse loads through the defining loader, the implementation class and its
 * nested and subscriber classes are defined from the agent path into that loader, and the
 * implementation is instantiated. In every other case, and whenever any step throws,
 * FallbackHelper is used.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.probe.loading.ClassDefiner;
import com.torrenex.agent.base.util.ContextHolder;

import java.net.URI;

import org.jetbrains.annotations.Nullable;

public class HttpClientHelperFactory
{
   /**
    * Chosen once during class initialisation and never replaced afterwards.
    */
   private static HttpClientHelper<HttpRecorder.RequestSpan> helper = createHelper();
   
   private static HttpClientHelper<HttpRecorder.RequestSpan> createHelper()
   {
      String version = System.getProperty("java.version");
      try
      {
         // Versions such as "1.8" skip this block and fall through to FallbackHelper.
         if (!version.startsWith("1."))
         {
            ClassLoader cl = ClassDefiner.definingLoader();
            try
            {
               // Loading fails when the runtime has no java.net.http module, and the fallback is
               // returned.
               cl.loadClass("java.net.http.HttpResponse");
            }
            catch (Throwable e)
            {
               // not found
               return new FallbackHelper();
            }
            String path = Agent.getAgentPath();
            String className = "com.torrenex.agent.base.JavaHttpClientHelperImpl";
            Class<?> helperClass = ClassDefiner.defineClass(className, path, cl);
            // Each nested class is defined by its own name into the same loader, because
            // defineClass takes one class at a time.
            ClassDefiner.defineClass(className + "$BodyHandler", path, cl);
            ClassDefiner.defineClass(className + "$InitialTimeBodyHandler", path, cl);
            
            String bodySubscriberClass = "com.torrenex.agent.base.callee.JProfilerBodySubscriber";
            ClassDefiner.defineClass(bodySubscriberClass, path, cl);
            ClassDefiner.defineClass(bodySubscriberClass + "$Subscription", path, cl);
            // A null result from defineClass also ends in FallbackHelper below.
            if (helperClass != null)
               return (HttpClientHelper<HttpRecorder.RequestSpan>) helperClass.newInstance();
         }
      }
      catch (Throwable e)
      {
         // Any failure, including newInstance or a cast, is printed and then FallbackHelper is
         // used.
         e.printStackTrace();
      }
      
      return new FallbackHelper();
   }
   
   public static Object trackBody(Object bodyHandler, ContextHolder<HttpRecorder.RequestSpan> context, HttpRecorder.RequestSpan requestSpan, boolean trackInitial)
   {
      return helper.trackBody(bodyHandler, context, requestSpan, trackInitial);
   }
   
   public static int getStatusCode(Object response)
   {
      return helper.getStatusCode(response);
   }
   
   public static @Nullable URI getRequestUri(Object request)
   {
      return helper.getRequestUri(request);
   }
   
   public static String getHost(Object request)
   {
      return helper.getHost(request);
   }
   
   public static String getRequestMethod(Object request)
   {
      return helper.getRequestMethod(request);
   }
   
   /**
    * Has no access to the client: status 0, null URI, empty host and method. trackBody only stores
    * the span with null and returns the handler unwrapped.
    */
   public static class FallbackHelper implements HttpClientHelper<HttpRecorder.RequestSpan>
   {
      @Override
      public int getStatusCode(Object response)
      {
         return 0;
      }

      @Override
      public URI getRequestUri(Object request)
      {
         return null;
      }

      @Override
      public String getHost(Object request)
      {
         return "";
      }

      @Override
      public String getRequestMethod(Object request)
      {
         return "";
      }

      @Override
      public Object trackBody(Object bodyHandler, ContextHolder<HttpRecorder.RequestSpan> context, HttpRecorder.RequestSpan requestSpan, boolean trackInitial)
      {
         // The span is still stored with a null second value, so code that reads the holder finds
         // it even without body tracking.
         context.set(requestSpan, null);
         return bodyHandler;
      }
   }
}
