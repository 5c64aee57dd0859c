/*
 * Reports the operations seen by the inherited tracer as spans to the attached payload collector,
 * only while it collects for the current thread's tracker, and turns the summed totals into a call
 * count and an average time. Every start method goes through getOrCreateEntry, which keeps one
 * reusable span per thread context. completeSpan passes the finished span on with timingUpdater.
 * attachBackend must run before findContext or completeSpan, because both read the collector it
 * stores.
 */
package com.torrenex.agent.api;

import com.torrenex.agent.cache.CalleeBackend;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.probes.MongoDbTracer;
import com.torrenex.agent.monitor.PayloadCollector;
import com.torrenex.agent.monitor.StatsProvider;
import com.torrenex.agent.sampling.ThreadTracker;

import java.util.List;

public class OtherOperationsHook extends MongoDbTracer implements StatsProvider
{
   private static final ThreadTracker.SampleCallback timingUpdater = new ThreadTracker.SampleCallback()
   {
      @Override
      public void onSample(long[] acc, BaseEntry sample) {
         // Samples from this hook add to slots 2 and 3 of the accumulator, the pair computeStats
         // reads.
         acc[2] += sample.getCount();
         acc[3] += sample.getTiming(BaseEntry.DURATION);
      }
   };
   private PayloadCollector transactionFilter;

   @Override
   public void attachBackend(CalleeBackend dataWrapper) {
      super.attachBackend(dataWrapper);
      this.transactionFilter = (PayloadCollector)dataWrapper;
   }

   @Override
   public void computeStats(long[] acc, long[] result) {
      long count = acc[2];
      long time = acc[3];
      result[0] = count;
      // Example: 6 calls totalling 90 give 15; with no calls Long.MIN_VALUE marks the average as
      // absent.
      if (count > 0L) {
         result[1] = time / count;
      } else {
         result[1] = Long.MIN_VALUE;
      }

   }

   @Override
   protected boolean isRecording() {
      return false;
   }

   @Override
   protected boolean shouldPresize() {
      return true;
   }

   @Override
   protected TraceContext findContext() {
      TraceContext threadContext = this.threadContext();
      return this.transactionFilter.isCollecting((ThreadTracker)threadContext.hook) ? threadContext : null;
   }

   @Override
   protected void completeSpan(TraceContext threadContext, Span span) {
      this.transactionFilter.addSample(threadContext.hook, span, timingUpdater);
   }

   @Override
   protected Span startSpan(TraceContext threadContext, Object instance, StringBuilder sql, int values) {
      // With a value count of zero the caller's builder itself gets " other operations" appended,
      // so the caller sees the change as well.
      if (values == 0) {
         sql.append(" other operations");
      }

      return this.getOrCreateEntry(threadContext, values, sql.toString());
   }

   @Override
   protected Span startListSpan(List list, TraceContext entry, StringBuilder desc) {
      return this.getOrCreateEntry(entry, 3, desc.toString());
   }

   @Override
   protected Span startOperation(TraceContext threadContext, Object instance, String desc, Object obj, int values, String types) {
      // The span is described by types alone, which serves as both of its text arguments.
      return this.getOrCreateEntry(threadContext, values, types);
   }

   @Override
   protected Span startBulkWrite(Object instance, TraceContext entry, StringBuilder desc) {
      return this.getOrCreateEntry(entry, 3, desc.toString());
   }

   private Span getOrCreateEntry(TraceContext threadContext, int values, String types) {
      // The first call for a context creates the span and stores it there. Later calls reset that
      // same object through reuse, so a context holds one span at a time and must be done with it
      // before another starts.
      if (threadContext.entry == null) {
         Span result = new Span(this.engine, values, types, types, null);
         threadContext.entry = result;
         return result;
      } else {
         return threadContext.entry.reuse(this.engine, values, types, types, null);
      }
   }
}
