package com.torrenex.agent.callee;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.TransactionSessionRecorder;
import com.torrenex.agent.instrument.ClassRegistrar;
import com.torrenex.agent.servers.jakarta.InjectingFilter;
import com.torrenex.agent.servers.servlet.ServletInjectingFilter;

/** System callee methods for utility actions */
public class SystemCallee {

  /**
   * volatile so a reference written by one thread is visible to others without locking.
   */
  public static volatile Object connectedBuffer;
  
  /** Registers an event source class */
  public static void __ejt_register(Class eventSourceClass) {
    try {
      ClassRegistrar.getInstance().register(false, eventSourceClass);
    }
    catch (Throwable e) {
      AgentLog.error(e);
    }
  }

  /** Registers an event source class */
  public static void __ejt_register(boolean jmx, Class eventSourceClass) {
    try {
      ClassRegistrar.getInstance().register(jmx, eventSourceClass);
    }
    catch (Throwable e) {
      AgentLog.error(e);
    }
  }
  
  /** Called to get the request id */
  public static String __ejt_getRequestId() {
    // Any failure is logged and the empty string returned below, so callers never see an
    // exception.
    try {
      return AgentRegistry.getInstance().getRequestId();
    }
    catch (Throwable e) {
      AgentLog.error(e);
    }
    return "";
  }
  
  /**
   * Failures are logged and dropped so the calling code is never interrupted.
   */
  public static void __ejt_loadTime(String resource, long time) {
    try {
      AgentRegistry.getInstance().recordLoadTime(resource, time);
    }
    catch (Throwable e) {
      AgentLog.error(e);
    }
  }
  
  /**
   * Removes the current thread's entry from the recorder. Errors are logged only.
   */
  public static void __ejt_vthreadEnd() {
    try {
      TransactionSessionRecorder.getInstance().removeCurrentThread();
    }
    catch (Throwable e) {
      AgentLog.error(e);
    }
  }
  
  /** Creates the injection filter for the given servlet context */
  public static Object getInjectionFilter(ClassLoader ctxClassLoader, Object servletContext) {
    return ServletInjectingFilter.FilterFactory.createFilter(ctxClassLoader, servletContext);
  }
  
  /** Creates the injection filter for the given Jakarta servlet context */
  public static Object getJakartaInjectionFilter(ClassLoader ctxClassLoader, Object servletContext) {
    return InjectingFilter.FilterFactory.createFilter(ctxClassLoader, servletContext);
  }
}
