/*
 * Reports the statements seen by the inherited probe to the attached payload collector, only while
 * it collects for the current thread's tracker, and turns the summed totals into a call count and
 * an average time. The probe takes the state from currentStateIfEnabled, builds or reinitializes
 * the single entry held there through createEntry, and passes it to recordEntry. recordEntry hands
 * it on with timingUpdater. attachBackend must run first, because those methods read the collector
 * it stores.
 */
package com.torrenex.agent.api;

import com.torrenex.agent.cache.CalleeBackend;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.probes.CassandraBaseProbe;
import com.torrenex.agent.monitor.PayloadCollector;
import com.torrenex.agent.monitor.StatsProvider;
import com.torrenex.agent.sampling.ThreadTracker;

public class TimedCollectorHook extends CassandraBaseProbe implements StatsProvider
{
   private static final ThreadTracker.SampleCallback timingUpdater = new ThreadTracker.SampleCallback()
   {
      @Override
      public void onSample(long[] acc, BaseEntry sample) {
         // Samples from this hook add to slots 4 and 5 of the accumulator, the pair computeStats
         // reads.
         acc[4] += sample.getCount();
         acc[5] += sample.getTiming(BaseEntry.DURATION);
      }
   };
   private PayloadCollector transactionFilter;

   @Override
   public void attachBackend(CalleeBackend dataWrapper) {
      super.attachBackend(dataWrapper);
      this.transactionFilter = (PayloadCollector)dataWrapper;
   }

   // Stores the call count and the average time per call, or Long.MIN_VALUE without calls
   @Override
   public void computeStats(long[] acc, long[] result) {
      long count = acc[4];
      long time = acc[5];
      result[0] = count;
      // Example: 5 calls totalling 12 give 2, because the division truncates.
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
   protected boolean requiresEntryFlag() {
      return true;
   }

   @Override
   protected CassandraBaseProbe.CassandraStateAccessor currentStateIfEnabled() {
      CassandraBaseProbe.CassandraStateAccessor threadContext = this.currentState();
      return this.transactionFilter.isCollecting((ThreadTracker)threadContext.hook) ? threadContext : null;
   }

   @Override
   protected void recordEntry(CassandraBaseProbe.CassandraStateAccessor threadContext, CassandraBaseProbe.CassandraStatementEntry entry) {
      this.transactionFilter.addSample(threadContext.hook, entry, timingUpdater);
   }

   @Override
   protected CassandraBaseProbe.CassandraStatementEntry createEntry(CassandraBaseProbe.CassandraStateAccessor threadContext, int engine, String sql) {
      // One entry lives in each state; later calls reinitialize it in place instead of allocating
      // a new one.
      if (threadContext.entry == null) {
         CassandraBaseProbe.CassandraStatementEntry result = new CassandraBaseProbe.CassandraStatementEntry(this.engine, engine, sql, null);
         threadContext.entry = result;
         return result;
      } else {
         return threadContext.entry.reinitialize(this.engine, engine, sql, null);
      }
   }
}
