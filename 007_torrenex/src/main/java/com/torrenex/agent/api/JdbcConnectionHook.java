/*
 * Times statements for the current thread's tracker, only while the attached payload collector is
 * collecting for it, and turns the summed totals into a call count and an average time. The base
 * probe gets the thread state from getActiveEntry, builds or reuses one entry per state through
 * getOrCreateEntry, and hands it to recordStatement. recordStatement adds the connection URL and
 * passes the entry on with timingUpdater. attachBackend must run first, because the other methods
 * read the collector it stores.
 */
package com.torrenex.agent.api;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.cache.CalleeBackend;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.probes.BaseStatementProbe;
import com.torrenex.agent.probes.StatementEntry;
import com.torrenex.agent.probes.StatementState;
import com.torrenex.agent.probes.persistence.PersistenceContext;
import com.torrenex.agent.monitor.PayloadCollector;
import com.torrenex.agent.monitor.StatsProvider;
import com.torrenex.agent.sampling.ThreadTracker;

import java.sql.Connection;
import java.util.Map;

public class JdbcConnectionHook extends BaseStatementProbe implements StatsProvider {
   /**
    * Both flags are read from the agent configuration once, when the class loads; double-quote
    * replacement defaults to on.
    */
   private static final boolean replaceDoubleQuotes
      = AgentConfig.getBoolean("jdbcReplaceDoubleQuotes", true);
   private static final boolean keepLiterals = AgentConfig.getFlag("jdbcKeepLiterals");
   private static final ThreadTracker.SampleCallback timingUpdater = new ThreadTracker.SampleCallback() {
      @Override
      public void onSample(long[] acc, BaseEntry sample) {
         // Statement samples add to slots 0 and 1 of the accumulator, the same pair computeStats
         // reads.
         acc[0] += sample.getCount();
         acc[1] += sample.getTiming(BaseEntry.DURATION);
      }
   };
   private PayloadCollector transactionFilter;

   public JdbcConnectionHook(PersistenceContext d) {
      super(d);
   }

   @Override
   public void attachBackend(CalleeBackend dataWrapper) {
      super.attachBackend(dataWrapper);
      // The backend must be a PayloadCollector, or this cast throws.
      this.transactionFilter = (PayloadCollector)dataWrapper;
   }

   @Override
   protected StatementState getActiveEntry() {
      StatementState threadContext = this.currentState();
      return this.transactionFilter.isCollecting((ThreadTracker)threadContext.hook) ? threadContext : null;
   }

   @Override
   protected void recordStatement(StatementState threadContext, StatementEntry entry, Object context) {
      ThreadTracker tracker = (ThreadTracker)threadContext.hook;
      // With no connection object the URL stays null and is passed on as null.
      String url = null;
      if (context != null) {
         // The connection URL is cached per connection
         Map attributes = tracker.getAttributes();
         url = (String)attributes.get(context);
         if (url == null) {
            try {
               url = ((Connection)context).getMetaData().getURL();
            } catch (Throwable e) {
               // A failed lookup stores an empty URL, so getMetaData is not called again for that
               // connection.
               url = "";
            }

            attributes.put(context, url);
         }
      }

      this.transactionFilter.addStatementSample(tracker, entry, url, timingUpdater);
   }

   @Override
   protected boolean isReplaceDoubleQuotes() {
      return replaceDoubleQuotes;
   }

   @Override
   protected boolean isKeepLiterals() {
      return keepLiterals;
   }

   @Override
   protected StatementEntry getOrCreateEntry(String sql, StatementState threadContext) {
      if (threadContext.entry == null) {
         StatementEntry result = new StatementEntry(this.engine, sql, 1);
         threadContext.entry = result;
         return result;
      } else {
         return threadContext.entry.reuse(this.engine, sql, 1);
      }
   }

   @Override
   public void computeStats(long[] acc, long[] result) {
      long count = acc[0];
      long time = acc[1];
      result[0] = count;
      // Example: 4 calls totalling 1000 give 250, and 3 calls totalling 10 give 3 because the
      // division truncates; with no calls Long.MIN_VALUE marks the average as absent.
      if (count > 0L) {
         result[1] = time / count;
      } else {
         result[1] = Long.MIN_VALUE;
      }

   }
}
