package com.torrenex.agent.callee;

import com.torrenex.agent.api.ExecutorHook;

/**
 * Entry points for the tasks handed to executors. Each one does nothing while probe is null and sends
 * probe failures to onError.
 */
public class PM9Callee {
   public static ExecutorHook probe;

   public static void __ejt_i_enter_handOver(Class type, Object executor, Object task) throws Throwable {
      ExecutorHook probe = PM9Callee.probe;
      if (probe == null) return;
      try {
         probe.handOver(type, executor, task);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_run(Class type, Object task) throws Throwable {
      ExecutorHook probe = PM9Callee.probe;
      if (probe == null) return;
      try {
         probe.runTask(type, task);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_beforeExecute(Class type, Object executor, Object task) throws Throwable {
      ExecutorHook probe = PM9Callee.probe;
      if (probe == null) return;
      try {
         probe.runTask(type, task);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_afterExecute(Class type, Object executor) throws Throwable {
      ExecutorHook probe = PM9Callee.probe;
      if (probe == null) return;
      try {
         probe.endTask(type);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   /**
    * Also called when the run ends with an exception.
    */
   public static void __ejt_i_exit_run(Class type) throws Throwable {
      ExecutorHook probe = PM9Callee.probe;
      if (probe == null) return;
      try {
         probe.endTask(type);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }
}
