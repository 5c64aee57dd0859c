package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.core.context.web.WsContexts;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.Method;

/**
 * Reads the current packet from a JAX-WS Fiber through reflection.
 */
public class WsFiberContextImpl implements WsContexts.WsFiberContext {
  public static final WsFiberContextImpl INSTANCE = new WsFiberContextImpl();

  private static final Method getPacketMethod;
  static {
    Method getPacket = null;
    try {
      final Class<?> fiberClass = Class.forName("com.sun.xml.ws.api.pipe.Fiber");
      getPacket = MethodUtil.findMethod(fiberClass, "getPacket").method;
    } catch (Throwable ex) {
      // ignore
    }
    getPacketMethod = getPacket;
  }

  @Override
  public Object getPacket(Object fiber) {
    // If the class or method is missing, or the call throws, the result is null.
    if (getPacketMethod != null) {
      try {
        return getPacketMethod.invoke(fiber, MethodUtil.NO_ARGS);
      } catch (Throwable ex) {
        // ignore
      }
    }
    return null;
  }
}
