/*
 * Servlet request callbacks. Each static method copies the shared probe field into a local,
 * returns while it is null, forwards its arguments to the hook, and passes any Throwable to
 * onError.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.api.WebTransactionHook;
import com.torrenex.agent.probes.ServletProbe;

public class PM4Callee {
   /**
    * Typed as WebTransactionHook, yet the service methods assign it to a ServletProbe local
    * without a cast, which compiles only because WebTransactionHook is a ServletProbe.
    */
   public static WebTransactionHook probe;

   public static void __ejt_i_enter_status(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1, int _ejt_plugin_parm2)
         throws Throwable {
      WebTransactionHook probe = PM4Callee.probe;
      if (probe == null) return;
      try {
         probe.onStatus(_ejt_plugin_parm0, _ejt_plugin_parm1, _ejt_plugin_parm2);
      } catch (Throwable t) {
         // Errors are reported through the static field, which is read again here, rather than
         // through the local copy.
         PM4Callee.probe.onError(t);
      }
   }

   public static void __ejt_i_enter_service(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1, Object _ejt_plugin_parm2)
         throws Throwable {
      ServletProbe probe = PM4Callee.probe;
      if (probe == null) return;
      try {
         probe.onRequest(_ejt_plugin_parm0, _ejt_plugin_parm1, _ejt_plugin_parm2);
      } catch (Throwable t) {
         PM4Callee.probe.onError(t);
      }
   }

   public static void __ejt_i_exit_service(Class _ejt_plugin_parm0) throws Throwable {
      ServletProbe probe = PM4Callee.probe;
      if (probe == null) return;
      try {
         probe.onServiceEnd(_ejt_plugin_parm0);
      } catch (Throwable t) {
         PM4Callee.probe.onError(t);
      }
   }

   /**
    * The thrown exception comes first and the class second, and both go to onServiceError.
    */
   public static void __ejt_i_exception_service(Throwable _ejt_plugin_parm0, Class _ejt_plugin_parm1)
         throws Throwable {
      ServletProbe probe = PM4Callee.probe;
      if (probe == null) return;
      try {
         probe.onServiceError(_ejt_plugin_parm0, _ejt_plugin_parm1);
      } catch (Throwable t) {
         PM4Callee.probe.onError(t);
      }
   }
}
