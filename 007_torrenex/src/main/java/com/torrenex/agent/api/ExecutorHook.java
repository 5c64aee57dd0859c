package com.torrenex.agent.api;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.sampling.ThreadTracker;
import com.torrenex.agent.util.BytecodeHook;
import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Map;

/**
 * Carries the transactions of a thread into the tasks that it hands to an executor: the run of such a task on a
 * pool thread is recorded inside the transaction that was running when the task was handed over. The
 * executors are the JDK's, so their hooks reach this only where the agent is on the boot class path.
 */
public class ExecutorHook extends AbstractInterceptor
{
   /** Weak keys compare by identity. */
   private final Map<Object, ThreadTracker.Handover> handovers = new MapMaker().weakKeys().makeMap();

   /** One element for each task run that has begun on the thread, null for a run that carries no transaction. */
   private final ThreadLocal<ArrayList<ThreadTracker.Handover>> runs = new ThreadLocal<ArrayList<ThreadTracker.Handover>>() {
      @Override
      protected ArrayList<ThreadTracker.Handover> initialValue() {
         return new ArrayList<ThreadTracker.Handover>(2);
      }
   };

   @Override
   public InterceptionMethod[] openScope() {
      return new InterceptionMethod[] {
            new BytecodeHook("java/util/concurrent/Executor", "execute", "(Ljava/lang/Runnable;)V", 6144).withArgs(new int[] {0}).withMethod("handOver"),
            new BytecodeHook("java/lang/Runnable", "run", "()V", 16384).withMethod("run").withDefaults(),
            // The executors that queue a task of their own, and the pool threads that run a task that they are given
            // (a lambda's class is hidden and never woven)
            new BytecodeHook("java/util/concurrent/ScheduledThreadPoolExecutor", "delayedExecute", "(Ljava/util/concurrent/RunnableScheduledFuture;)V", 6144).withArgs(new int[] {0}).withMethod("handOver"),
            new BytecodeHook("java/util/concurrent/ForkJoinPool", "poolSubmit", "(ZLjava/util/concurrent/ForkJoinTask;)Ljava/util/concurrent/ForkJoinTask;", 6144).withArgs(new int[] {1}).withMethod("handOver"),
            new BytecodeHook("java/util/concurrent/ThreadPerTaskExecutor", "newThread", "(Ljava/lang/Runnable;)Ljava/lang/Thread;", 6144).withArgs(new int[] {0}).withMethod("handOver"),
            new BytecodeHook("java/util/concurrent/ForkJoinTask", "doExec", "()V", 16384).withMethod("run").withDefaults(),
            new BytecodeHook("java/util/concurrent/ThreadPoolExecutor", "beforeExecute", "(Ljava/lang/Thread;Ljava/lang/Runnable;)V", 6144).withArgs(new int[] {1}).withMethod("beforeExecute"),
            new BytecodeHook("java/util/concurrent/ThreadPoolExecutor", "afterExecute", "(Ljava/lang/Runnable;Ljava/lang/Throwable;)V", 6144).withMethod("afterExecute").withDefaults()};
   }

   public void handOver(Class type, Object executor, Object task) {
      ThreadTracker tracker = AgentRegistry.getInstance().findThreadTracker(Thread.currentThread());
      ThreadTracker.Handover handover = tracker == null ? null : tracker.handOver();
      if (task != null && handover != null) {
         handovers.put(task, handover);
      }
   }

   public void runTask(Class type, Object task) {
      ThreadTracker.Handover handover = task == null ? null : handovers.remove(task);
      if (handover != null) {
         AgentRegistry.getInstance().getThreadTracker().beginHandover(handover);
      }
      runs.get().add(handover);
   }

   public void endTask(Class type) {
      ArrayList<ThreadTracker.Handover> started = runs.get();
      ThreadTracker.Handover handover = started.isEmpty() ? null : started.remove(started.size() - 1);
      if (handover != null) {
         AgentRegistry.getInstance().getThreadTracker().endHandover(handover);
      }
   }
}
