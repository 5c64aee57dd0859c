package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.core.context.web.WsContexts;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads Axis2 client operation data through reflection.
 */
public class WsAxisContextImpl implements WsContexts.WsAxisContext {
  public static final WsAxisContextImpl INSTANCE = new WsAxisContextImpl();

  private static final Field axisOperationField;
  private static final Method axisServiceMethod;
  private static final Method serviceNameMethod;
  private static final Method nameMethod;
  private static final Field outerInstanceField;

  static {
    /* The Axis2 client side classes */
    Field axisOperation = null;
    // Each class is looked up in its own try, so one missing class leaves the other handles
    // usable.
    try {
      final Class<?> operationClientClass = Class.forName("org.apache.axis2.client.OperationClient");
      axisOperation = MethodUtil.findField(operationClientClass, "axisOp").field;
    } catch (Throwable ex) {
      // ignore
    }
    axisOperationField = axisOperation;

    Method name = null;
    Method axisService = null;
    try {
      final Class<?> axisOperationClass = Class.forName("org.apache.axis2.description.AxisOperation");
      name = MethodUtil.findMethod(axisOperationClass, "getName").method;
      axisService = MethodUtil.findMethod(axisOperationClass, "getAxisService").method;
    } catch (Throwable ex) {
      // ignore
    }
    nameMethod = name;
    axisServiceMethod = axisService;

    Method serviceName = null;
    try {
      final Class<?> axisServiceClass = Class.forName("org.apache.axis2.description.AxisService");
      serviceName = MethodUtil.findMethod(axisServiceClass, "getName").method;
    } catch (Throwable ex) {
      // ignore
    }
    serviceNameMethod = serviceName;

    Field outerInstance = null;
    try {
      final Class<?> workerClass = Class.forName("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker");
      // this$0 is the field javac generates in an inner class to hold its enclosing instance.
      outerInstance = MethodUtil.findField(workerClass, "this$0").field;
    } catch (Throwable ex) {
      // ignore
    }
    outerInstanceField = outerInstance;
  }

  @Override
  public Object getAxisOperation(Object operationClient) {
    if (axisOperationField != null) {
      try {
        // Reads the axisOp field directly, so the result is whatever the field holds at that
        // moment, possibly null.
        return axisOperationField.get(operationClient);
      } catch (Throwable ex) {
        // ignore
      }
    }
    return null;
  }

  @Override
  public Object getName(Object axisOperation) {
    if (nameMethod != null) {
      try {
        return nameMethod.invoke(axisOperation, MethodUtil.NO_ARGS);
      } catch (Throwable ex) {
        // ignore
      }
    }
    return null;
  }

  @Override
  public Object getServiceName(Object axisOperation) {
    // Both handles are needed, because the name comes from the AxisService returned by
    // getAxisService.
    if (axisServiceMethod != null && serviceNameMethod != null) {
      try {
        final Object axisService = axisServiceMethod.invoke(axisOperation, MethodUtil.NO_ARGS);
        // A null service gives null instead of invoking getName on null.
        if (axisService == null) {
          return null;
        }
        return serviceNameMethod.invoke(axisService, MethodUtil.NO_ARGS);
      } catch (Throwable ex) {
        // ignore
      }
    }
    return null;
  }

  @Override
  public Object getOuterInstance(Object worker) {
    if (outerInstanceField != null) {
      try {
        return outerInstanceField.get(worker);
      } catch (Throwable ex) {
        // ignore
      }
    }
    return null;
  }
}
