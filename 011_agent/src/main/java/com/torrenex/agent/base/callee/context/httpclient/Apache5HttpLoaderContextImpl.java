/*
 * Gives the agent reflective access to Apache HttpClient 5 and HttpCore 5 objects and wraps async
 * components in generated proxies. The static initializer defines helper wrapper classes from the
 * agent jar into this class's loader, builds proxy factories for four async interfaces, and looks
 * up request and response getters. Each step fails silently and on its own, leaving its factory or
 * method null. The accessors then return null or 0, and getTracker falls back to a pass-through
 * wrapper.
 */
package com.torrenex.agent.base.callee.context.httpclient;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.apache5.intercept.ApacheRequestAccessor;
import com.torrenex.agent.base.hook.reactive.ObjectWrapper;
import com.torrenex.agent.base.probe.loading.ClassDefiner;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator.MethodAccess;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;

public class Apache5HttpLoaderContextImpl implements ApacheRequestAccessor {

  public static final Apache5HttpLoaderContextImpl INSTANCE = new Apache5HttpLoaderContextImpl();

  /**
   * Never null after initialization, because of the fallback to UnsuccessfulRequestWrapper.
   */
  private static final ObjectWrapper requestWrapper;
  private static final ProxyFactory responseConsumerFactory;
  private static final ProxyFactory requestProducerFactory;
  private static final ProxyFactory requestChannelFactory;
  private static final ProxyFactory exchangeHandlerFactory;
  private static final Method httpRequestGetPath;
  private static final Method httpRequestGetUri;
  private static final Method httpRequestGetMethod;
  private static final Method httpResponseGetCode;

  static {
    ObjectWrapper foundRequestWrapper = null;
    try {
      // Classes are defined into the loader that loaded this class, from the jar at the agent
      // path. Only ApacheRequestWrapper is instantiated; the other two are only defined here.
      ClassLoader classLoader = Apache5HttpLoaderContextImpl.class.getClassLoader();
      String agentPath = Agent.getAgentPath();
      ClassDefiner.defineClass("com.torrenex.agent.base.callee.context.impl.httpclient.ConfigurableRequestWrapper", agentPath, classLoader);
      ClassDefiner.defineClass("com.torrenex.agent.base.callee.context.impl.httpclient.CancellableRequestWrapper", agentPath, classLoader);
      Class<?> clazz = ClassDefiner.defineClass("com.torrenex.agent.base.callee.context.impl.httpclient.ApacheRequestWrapper", agentPath, classLoader);
      // A null result from defineClass, or any throw in this block, leads to the fallback below.
      if (clazz != null) {
        foundRequestWrapper = (ObjectWrapper) clazz.getConstructor().newInstance();
      }
    } catch (Throwable t) {
    }
    // The fallback returns requests unchanged, so callers can always use getTracker without a null
    // check.
    if (foundRequestWrapper == null) {
      foundRequestWrapper = new UnsuccessfulRequestWrapper();
    }

    // Each factory targets a different async interface. A failure leaves that factory null, and
    // its wrap method then returns null.
    ProxyFactory foundResponseConsumerFactory = null;
    try {
      foundResponseConsumerFactory =
        ProxyGenerator.createFactory(
            Class.forName("org.apache.hc.core5.http.nio.AsyncResponseConsumer"),
            "com/torrenex/agent/base/callee/Apache5HttpAsyncResponseConsumer", false,
            MethodAccess.MUTABLE, MethodAccess.NONE, MethodAccess.MUTABLE, true);
    } catch (Throwable t) {}

    ProxyFactory foundRequestProducerFactory = null;
    try {
      foundRequestProducerFactory =
          ProxyGenerator.createFactory(
                  Class.forName("org.apache.hc.core5.http.nio.AsyncRequestProducer"),
                  "com/torrenex/agent/base/callee/Apache5HttpAsyncRequestProducer", false,
                  MethodAccess.MUTABLE, MethodAccess.NONE, MethodAccess.NONE, true);
    } catch (Throwable t) {}

    ProxyFactory foundRequestChannelFactory = null;
    try {
      foundRequestChannelFactory =
          ProxyGenerator.createFactory(
                  Class.forName("org.apache.hc.core5.http.nio.RequestChannel"),
                  "com/torrenex/agent/base/callee/Apache5RequestChannel", false,
                  MethodAccess.MUTABLE, MethodAccess.NONE, MethodAccess.NONE, true);
    } catch (Throwable t) {}

    ProxyFactory foundExchangeHandlerFactory = null;
    try {
      foundExchangeHandlerFactory =
          ProxyGenerator.createFactory(
                  Class.forName("org.apache.hc.core5.http.nio.AsyncClientExchangeHandler"),
                  "com/torrenex/agent/base/callee/Apache5Exchange", false,
                  MethodAccess.MUTABLE, MethodAccess.NONE, MethodAccess.MUTABLE, true);
    } catch (Throwable t) {}

    Method foundHttpRequestGetPath = null;
    Method foundHttpRequestGetUri = null;
    Method foundHttpRequestGetMethod = null;
    // One block covers all three getters. If getUri is missing, getPath stays set and getMethod
    // stays null.
    try {
      Class<?> httpRequestClass = Class.forName("org.apache.hc.core5.http.HttpRequest");
      foundHttpRequestGetPath = Reflect.findMethod(httpRequestClass, "getPath").value;
      foundHttpRequestGetUri = Reflect.findMethod(httpRequestClass, "getUri").value;
      foundHttpRequestGetMethod = Reflect.findMethod(httpRequestClass, "getMethod").value;
    } catch (Throwable t) {}
    Method foundHttpResponseGetCode = null;
    try {
      foundHttpResponseGetCode =
        Reflect.findMethod(Class.forName("org.apache.hc.core5.http.HttpResponse"), "getCode").value;
    } catch (Throwable t) {
    }

    requestWrapper = foundRequestWrapper;
    responseConsumerFactory = foundResponseConsumerFactory;
    requestProducerFactory = foundRequestProducerFactory;
    requestChannelFactory = foundRequestChannelFactory;
    exchangeHandlerFactory = foundExchangeHandlerFactory;
    httpRequestGetPath = foundHttpRequestGetPath;
    httpRequestGetUri = foundHttpRequestGetUri;
    httpRequestGetMethod = foundHttpRequestGetMethod;
    httpResponseGetCode = foundHttpResponseGetCode;
  }

  /**
   * Pass-through wrapper that returns the request unchanged and ignores the header name and value.
   */
  private static class UnsuccessfulRequestWrapper implements ObjectWrapper {
    @Override
    public Object wrap(Object request, String headerName, String headerValue) {
      return request;
    }
  }

  @Override
  public ObjectWrapper getTracker() {
    return requestWrapper;
  }

  @Override
  public FrameDataWrapper wrapContext(Object connection)
    throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
    // Proxies an AsyncResponseConsumer; create's other arguments are null and 0, and its
    // exceptions reach the caller.
    return responseConsumerFactory == null ? null : responseConsumerFactory.create(
      connection, null, null, 0);
  }

  @Override
  public FrameDataWrapper wrapResponse(Object connection)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
    // Uses the AsyncRequestProducer proxy factory.
    return requestProducerFactory == null ? null : requestProducerFactory.create(
        connection, null, null, 0);
  }

  @Override
  public FrameDataWrapper wrapRequest(Object connection)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
    // Uses the RequestChannel proxy factory.
    return requestChannelFactory == null ? null : requestChannelFactory.create(
        connection, null, null, 0);
  }

  @Override
  public FrameDataWrapper wrapExchange(Object exchangeHandler) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
    // Uses the AsyncClientExchangeHandler proxy factory.
    return exchangeHandlerFactory == null ? null : exchangeHandlerFactory.create(
      exchangeHandler, null, null, 0);
  }

  @Override
  public Object getPath(Object request) {
    // Returns the request path, or null when the getter is missing or the call fails.
    if (httpRequestGetPath == null) {
      return null;
    }
    try {
      return httpRequestGetPath.invoke(request, Reflect.NO_ARGS);
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public Object getUri(Object request) {
    if (httpRequestGetUri == null) {
      return null;
    }
    try {
      // HttpRequest.getUri can throw URISyntaxException; that, like any other failure, is caught
      // and null is returned.
      return httpRequestGetUri.invoke(request, Reflect.NO_ARGS);
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public String getName(Object request) {
    // Returns the HTTP method name, for example "GET"; a failed cast or call gives null.
    if (httpRequestGetMethod == null) {
      return null;
    }
    try {
      return (String) httpRequestGetMethod.invoke(request, Reflect.NO_ARGS);
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public int getStatus(Object response) {
    if (httpResponseGetCode == null) {
      return 0;
    }
    try {
      Object status = httpResponseGetCode.invoke(response, Reflect.NO_ARGS);
      // A code such as 200 comes back as Integer 200; a null or non-Integer result gives 0.
      return status instanceof Integer ? ((Integer) status).intValue() : 0;
    } catch (Throwable t) {}
    return 0;
  }
}
