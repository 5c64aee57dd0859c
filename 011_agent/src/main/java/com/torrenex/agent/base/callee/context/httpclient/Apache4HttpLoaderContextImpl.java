/*
 * Gives the agent reflective access to Apache HttpClient 4 objects: request lines, status codes,
 * route target hosts, async response consumers and the managed connection behind a response. The
 * static initializer resolves each handle in its own try block and silently discards any failure,
 * so a missing class nulls only the handles in that block. Every accessor returns null or 0 when
 * its handle is null or the reflective call throws. invokeTarget is the only method that lets
 * exceptions reach the caller, and it builds a generated proxy around an async response consumer.
 */
package com.torrenex.agent.base.callee.context.httpclient;

import com.torrenex.agent.base.apache5.intercept.ApacheHttpAccessor;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator.MethodAccess;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Apache4HttpLoaderContextImpl implements ApacheHttpAccessor {

  /**
   * Shared instance; every piece of state is in the static finals set once during class
   * initialization.
   */
  public static final Apache4HttpLoaderContextImpl INSTANCE = new Apache4HttpLoaderContextImpl();

  /**
   * Null when the HttpAsyncResponseConsumer interface cannot be loaded or proxy generation fails;
   * invokeTarget then returns null.
   */
  private static final ProxyFactory asyncResponseConsumerFactory;

  /**
   * HttpMessage.setHeader, used by setProperty to add a header to an outgoing request.
   */
  private static final Method setHeaderMethod;
  /**
   * The request line chain: a request gives its RequestLine, which supplies the method name and
   * the URI.
   */
  private static final Method requestGetRequestLine;
  private static final Method requestLineGetMethod;
  private static final Method requestLineGetUri;
  // May not exist
  private static final Method exchangeGetCurrentRequest;
  /**
   * Two-step status chain used by getCode: the response gives its StatusLine, which gives the
   * code.
   */
  private static final Method httpResponseGetStatusLine;
  private static final Method statusLineGetStatusCode;
  // May not exist
  private static final Method exchangeGetRoute;
  // May not exist
  private static final Method stateGetRoute;
  /**
   * Shared by getContext and getResponse through resolveTargetHost.
   */
  private static final Method routeGetTargetHost;
  // May not exist
  private static final Method stateGetResponseConsumer;

  /**
   * Reads the response entity so that getSession can reach its managed connection.
   */
  private static final Method httpResponseGetEntity;
  // May not exist
  private static final Field proxyConnHolderField;
  // May not exist
  private static final Field connHolderManagedConnField;
  // May not exist
  private static final Field managedEntityConnField;
  // May not exist
  private static final Field handlerResponseConsumerField;

  static {
    // Proxy factory creation failures are swallowed with no report, unlike the lookups that reach
    // ProbeRegistry.
    ProxyFactory foundAsyncResponseConsumerFactory = null;
    try {
      foundAsyncResponseConsumerFactory =
        ProxyGenerator.createFactory(
            Class.forName("org.apache.http.nio.protocol.HttpAsyncResponseConsumer"),
            "com/torrenex/agent/base/callee/ApacheHttpAsyncResponseConsumer", false,
            MethodAccess.MUTABLE, MethodAccess.NONE, MethodAccess.MUTABLE, true);
    } catch (Throwable t) {}

    Method foundSetHeaderMethod = null;
    try {
      // The Reflect helpers return a holder, and only its value is kept.
      foundSetHeaderMethod =
        Reflect.findMethod(Class.forName("org.apache.http.HttpMessage"), "setHeader", String.class,
          String.class).value;
    } catch (Throwable t) {}
    Field foundProxyConnHolderField = null;
    try {
      Class<?> proxyClass;
      // HttpResponseProxy is tried first, with ResponseProxyHandler as the fallback. The
      // connHolder field is read from whichever class loads.
      try {
        proxyClass = Class.forName("org.apache.http.impl.execchain.HttpResponseProxy");
      } catch (Throwable t) {
        proxyClass = Class.forName("org.apache.http.impl.execchain.ResponseProxyHandler");
      }
      foundProxyConnHolderField = Reflect.findField(proxyClass, "connHolder").value;
    } catch (Throwable t) {}
    // Second step of getHandler: the ConnectionHolder's managedConn field.
    Field foundConnHolderManagedConnField = null;
    try {
      Class<?> connHolderClass = Class
        .forName("org.apache.http.impl.execchain.ConnectionHolder");
      foundConnHolderManagedConnField = Reflect.findField(connHolderClass, "managedConn").value;
    } catch (Throwable t) {}
    // Read by getSession once the entity's exact class has been confirmed.
    Field foundManagedEntityConnField = null;
    try {
      Class<?> managedEntityClass = Class
        .forName("org.apache.http.conn.BasicManagedEntity");
      foundManagedEntityConnField = Reflect.findField(managedEntityClass, "managedConn").value;
    } catch (Throwable t) {}
    Method foundHttpResponseGetEntity = null;
    Method foundHttpResponseGetStatusLine = null;
    try {
      Class<?> httpResponseClass = Class.forName("org.apache.http.HttpResponse");
      foundHttpResponseGetEntity = Reflect.findMethod(httpResponseClass, "getEntity").value;
      foundHttpResponseGetStatusLine = Reflect.findMethod(httpResponseClass, "getStatusLine").value;
    } catch (Throwable t) {}
    Method foundStatusLineGetStatusCode = null;
    try {
      foundStatusLineGetStatusCode =
        Reflect.findMethod(Class.forName("org.apache.http.StatusLine"), "getStatusCode").value;
    } catch (Throwable t) {}
    Method foundRequestGetRequestLine = null;
    try {
      foundRequestGetRequestLine =
        Reflect.findMethod(Class.forName("org.apache.http.HttpRequest"), "getRequestLine").value;
    } catch (Throwable t) {}
    Method foundRequestLineGetUri = null;
    Method foundRequestLineGetMethod = null;
    try {
      Class<?> requestLineClass = Class.forName("org.apache.http.RequestLine");
      foundRequestLineGetUri = Reflect.findMethod(requestLineClass, "getUri").value;
      foundRequestLineGetMethod = Reflect.findMethod(requestLineClass, "getMethod").value;
    } catch (Throwable t) {}
    Method foundExchangeGetCurrentRequest = null;
    Method foundExchangeGetRoute = null;
    try {
      // Both handles come from AbstractClientExchangeHandler, so a missing class leaves both
      // getEntity and getContext returning null.
      Class<?> exchangeHandlerClass = Class
        .forName("org.apache.http.impl.nio.client.AbstractClientExchangeHandler");
      foundExchangeGetCurrentRequest = Reflect.findMethodHierarchy(exchangeHandlerClass, "getCurrentRequest").value;
      foundExchangeGetRoute = Reflect.findMethodHierarchy(exchangeHandlerClass, "getRoute").value;
    } catch (Throwable t) {}
    Method foundRouteGetTargetHost = null;
    try {
      Class<?> routeInfoClass = Class
        .forName("org.apache.http.conn.routing.RouteInfo");
      foundRouteGetTargetHost = Reflect.findMethod(routeInfoClass,"getTargetHost").value;
    } catch (Throwable t) {}
    Method foundStateGetRoute = null;
    Method foundStateGetResponseConsumer = null;
    // The InternalState handles feed getResponse (the route) and getChannel (the response
    // consumer).
    try {
      Class<?> internalStateClass = Class
        .forName("org.apache.http.impl.nio.client.InternalState");
      foundStateGetRoute = Reflect.findMethodHierarchy(internalStateClass, "getRoute").value;
      foundStateGetResponseConsumer =
        Reflect.findMethodHierarchy(internalStateClass, "getResponseConsumer").value;
    } catch (Throwable t) {}
    // A direct field read on DefaultClientExchangeHandlerImpl, used by getConnection.
    Field foundHandlerResponseConsumerField = null;
    try {
      Class<?> exchangeHandlerClass = Class
        .forName("org.apache.http.impl.nio.client.DefaultClientExchangeHandlerImpl");
      foundHandlerResponseConsumerField = Reflect.findField(exchangeHandlerClass, "responseConsumer").value;
    } catch (Throwable t) {}

    // Each final is assigned once, here, from the locals.
    asyncResponseConsumerFactory = foundAsyncResponseConsumerFactory;
    setHeaderMethod = foundSetHeaderMethod;
    proxyConnHolderField = foundProxyConnHolderField;
    connHolderManagedConnField = foundConnHolderManagedConnField;
    managedEntityConnField = foundManagedEntityConnField;
    httpResponseGetEntity = foundHttpResponseGetEntity;
    httpResponseGetStatusLine = foundHttpResponseGetStatusLine;
    statusLineGetStatusCode = foundStatusLineGetStatusCode;
    requestGetRequestLine = foundRequestGetRequestLine;
    requestLineGetUri = foundRequestLineGetUri;
    requestLineGetMethod = foundRequestLineGetMethod;
    exchangeGetCurrentRequest = foundExchangeGetCurrentRequest;
    exchangeGetRoute = foundExchangeGetRoute;
    routeGetTargetHost = foundRouteGetTargetHost;
    stateGetResponseConsumer = foundStateGetResponseConsumer;
    stateGetRoute = foundStateGetRoute;
    handlerResponseConsumerField = foundHandlerResponseConsumerField;
  }

  @Override
  public Object invokeTarget(Object connection)
    throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
    // The connection is the only object given to the proxy; create's other arguments are null and
    // 0. Reflective exceptions from create propagate to the caller.
    return asyncResponseConsumerFactory == null ? null : asyncResponseConsumerFactory.create(
      connection, null, null, 0);
  }

  @Override
  public void setProperty(Object request, String key, String value) {
    // Silently does nothing if setHeader was not found or the call fails.
    if (setHeaderMethod == null) {
      return;
    }
    try {
      setHeaderMethod.invoke(request, key, value);
    } catch (Throwable t) {}
  }

  @Override
  public Object getTarget(Object requestLine) {
    // Despite the parameter name, the argument is the request, and the result is its RequestLine.
    if (requestGetRequestLine == null) {
      return null;
    }
    try {
      return requestGetRequestLine.invoke(requestLine);
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public String getKey(Object requestLine) {
    // Returns the HTTP method name from a RequestLine, or null on any failure.
    if (requestLineGetMethod == null) {
      return null;
    }
    try {
      return (String) requestLineGetMethod.invoke(requestLine);
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public String getRequestUri(Object requestLine) {
    // Returns the URI string from a RequestLine, or null on any failure.
    if (requestLineGetUri == null) {
      return null;
    }
    try {
      return (String) requestLineGetUri.invoke(requestLine);
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public int getCode(Object response) {
    // For example, a StatusLine reporting 404 returns Integer 404, which gives 404. A null status
    // line or a non-Integer code gives 0.
    if (httpResponseGetStatusLine == null || statusLineGetStatusCode == null) {
      return 0;
    }
    try {
      Object statusLine = httpResponseGetStatusLine.invoke(response, Reflect.NO_ARGS);
      if (statusLine == null) {
        return 0;
      }
      Object statusCode = statusLineGetStatusCode.invoke(statusLine);
      return statusCode instanceof Integer ? ((Integer) statusCode).intValue() : 0;
    } catch (Throwable t) {}
    return 0;
  }

  @Override
  public Object getEntity(Object exchangeHandler) {
    // Returns the exchange handler's current request, or null.
    if (exchangeGetCurrentRequest == null) {
      return null;
    }
    try {
      return exchangeGetCurrentRequest.invoke(exchangeHandler);
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public Object getContext(Object exchangeHandler) {
    // Resolves the exchange handler's route, then that route's target host; a null route gives
    // null.
    if (exchangeGetRoute == null) {
      return null;
    }
    try {
      return resolveTargetHost(exchangeGetRoute.invoke(exchangeHandler));
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public Object getResponse(Object internalState) {
    // Same route-to-host resolution as getContext, but starting from InternalState.
    if (stateGetRoute == null) {
      return null;
    }
    try {
      return resolveTargetHost(stateGetRoute.invoke(internalState));
    } catch (Throwable t) {}
    return null;
  }

  private Object resolveTargetHost(Object route) throws InvocationTargetException, IllegalAccessException {
    // Reflective exceptions are declared rather than caught, so each caller's catch block turns
    // them into null.
    return route == null || routeGetTargetHost == null ? null : routeGetTargetHost.invoke(route, Reflect.NO_ARGS);
  }

  @Override
  public Object getChannel(Object internalState) {
    // Returns the response consumer held by InternalState.
    if (stateGetResponseConsumer == null) {
      return null;
    }
    try {
      return stateGetResponseConsumer.invoke(internalState);
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public Object getConnection(Object exchangeHandler) {
    // Field.get throws when the handler is not a DefaultClientExchangeHandlerImpl; the exception
    // is caught and null is returned.
    if (handlerResponseConsumerField == null) {
      return null;
    }
    try {
      return handlerResponseConsumerField.get(exchangeHandler);
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public Object getHandler(Object response) {
    // Two field reads, from the response proxy's connHolder to its managedConn; a null holder
    // stops the chain with null.
    if (proxyConnHolderField == null || connHolderManagedConnField == null) {
      return null;
    }
    try {
      Object connHolder = proxyConnHolderField.get(response);
      if (connHolder == null) {
        return null;
      }
      return connHolderManagedConnField.get(connHolder);
    } catch (Throwable t) {}
    return null;
  }

  @Override
  public Object getSession(Object response) {
    if (httpResponseGetEntity == null || managedEntityConnField == null) {
      return null;
    }
    try {
      Object entity = httpResponseGetEntity.invoke(response, Reflect.NO_ARGS);
      // Compares the exact class name, so subclasses of BasicManagedEntity are rejected before the
      // field read.
      if (entity == null || !entity.getClass().getName().equals("org.apache.http.conn.BasicManagedEntity")) {
        return null;
      }
      return managedEntityConnField.get(entity);
    } catch (Throwable t) {}
    return null;
  }
}
