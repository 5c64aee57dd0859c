package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.core.context.web.WsContexts;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.Method;

/**
 * Sets request headers on a commons-httpclient HttpMethod through reflection.
 */
public class WsApache3ContextImpl implements WsContexts.WsRequestHeaderContext {
  public static final WsApache3ContextImpl INSTANCE = new WsApache3ContextImpl();

  private static final Method setRequestHeaderMethod;
  static {
    Method setRequestHeader = null;
    try {
      final Class<?> httpMethodClass = Class.forName("org.apache.commons.httpclient.HttpMethod");
      setRequestHeader = MethodUtil.findMethod(httpMethodClass, "setRequestHeader", String.class, String.class).method;
    } catch (Throwable t) {
      // ignore
    }
    setRequestHeaderMethod = setRequestHeader;
  }

  @Override
  public void setRequestHeader(Object httpRequest, String headerName, String headerValue) {
    // If the class or method is missing, or the call throws, the header is silently not set.
    if (setRequestHeaderMethod != null) {
      try {
        setRequestHeaderMethod.invoke(httpRequest, headerName, headerValue);
      } catch (Throwable t) {
        // ignore
      }
    }
  }
}
