package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.probe2.TraceNode;

/**
 * Runs task with ownerTask set to the TraceNode captured at construction, on whatever thread
 * executes it.
 */
class ContextRunnable implements Runnable
{
   private final TraceNode owner;
   private final Runnable task;
   
   public ContextRunnable(TraceNode owner, Runnable task)
   {
      this.owner = owner;
      this.task = task;
   }

   @Override
   public void run()
   {
      HttpRequestContext context = HttpRecorder.getThreadState();
      TraceNode previousOwner = context.ownerTask;
      context.ownerTask = owner;
      try
      {
         task.run();
      }
      finally
      {
         // Restored in finally, even if task throws, so later work on this thread sees its previous
         // owner rather than this one.
         context.ownerTask = previousOwner;
      }
   }
}
