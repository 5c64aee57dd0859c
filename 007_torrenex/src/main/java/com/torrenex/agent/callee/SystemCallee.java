/*
 * Static helpers called from instrumented code for class registration, request id lookup and
 * load-time recording. Each of those catches any Throwable and logs it through AgentLog, so the
 * caller continues.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.registry.ClassRegistrar;
import com.torrenex.agent.servers.servlet.ServletHooks;

/**
 * Methods required for agent operation.
 */
public class SystemCallee {
   public static volatile Object connectedBuffer;

   /**
    * The one-argument form registers with false as the flag.
    */
   public static void __ejt_register(Class _ejt_cls) {
      try {
         ClassRegistrar.getInstance().register(false, _ejt_cls);
      } catch (Throwable t) {
         AgentLog.error(t);
      }
   }

   public static void __ejt_register(boolean javaVersion, Class _ejt_cls) {
      try {
         ClassRegistrar.getInstance().register(javaVersion, _ejt_cls);
      } catch (Throwable t) {
         AgentLog.error(t);
      }
   }

   /**
    * Returns an empty string when the lookup throws, so callers get a String instead of an
    * exception.
    */
   public static String __ejt_getRequestId() {
      try {
         return AgentRegistry.getInstance().getRequestId();
      } catch (Throwable t) {
         AgentLog.error(t);
         return "";
      }
   }

   public static void __ejt_loadTime(String _ejt_classname, long _ejt_time) {
      try {
         AgentRegistry.getInstance().recordLoadTime(_ejt_classname, _ejt_time);
      } catch (Throwable t) {
         AgentLog.error(t);
      }
   }

   /**
    * Unlike the methods above, this has no try/catch, so anything the factory throws reaches the
    * caller.
    */
   public static Object getInjectionFilter(ClassLoader cl, Object classLoaderClass) {
      return ServletHooks.FilterFactory.createInjectionFilter(cl, classLoaderClass);
   }
}
