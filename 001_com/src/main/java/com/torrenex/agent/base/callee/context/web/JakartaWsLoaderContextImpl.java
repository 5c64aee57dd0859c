package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.interceptor.ErrorLogger;
import com.torrenex.agent.base.core.context.web.WsContexts;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.Method;

/**
 * Reads the service name from jakarta.xml.ws.Service through reflection.
 */
public class JakartaWsLoaderContextImpl implements WsContexts.WsLoaderContext {
  public static final JakartaWsLoaderContextImpl INSTANCE = new JakartaWsLoaderContextImpl();

  private static final Class serviceClass;
  private static final Method serviceNameMethod;

  static {
    Class service = null;
    Method serviceName = null;
    try {
      service = Class.forName("jakarta.xml.ws.Service");
      serviceName = MethodUtil.findMethod(service, "getServiceName").method;
    } catch (Throwable e) {
      ErrorLogger.log(e);
    }
    serviceClass = service;
    serviceNameMethod = serviceName;
  }

  @Override
  public Object getServiceName(Object o) {
    // isInstance is false for null and for other types, so those inputs return null without
    // invoking.
    if (serviceClass != null && serviceNameMethod != null && serviceClass.isInstance(o)) {
      try {
        return serviceNameMethod.invoke(o, MethodUtil.NO_ARGS);
      } catch (Throwable e) {
        // ignore
      }
    }
    return null;
  }
}
