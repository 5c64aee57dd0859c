/*
 * Collects, per thread, the timed sample entries of one probe, grouped by probe record id, and
 * turns them into a byte stream. recordSamples and recordDelta resolve the probe from a ProbeTable
 * on first use, pull matching entries through a PathCollector and add them to groups. serialize
 * writes all groups and then every record not yet sent, and snapshot reads back one group's raw
 * values. The probe stays cached until reset, which also drops the groups.
 */
package com.torrenex.agent.probe3;

import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe3.entries.ExtendedTimedEntry;
import com.torrenex.agent.core.probe3.entries.TimedEntry;
import com.torrenex.agent.common.collections.HashIntMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Thread-local collector of samples, grouped by probe record and serialized on demand.
 */
final class SampleRecorder {
   /**
    * Holds every entry seen for one record in sites, plus one merged copy in first, which
    * serialization and equality use.
    */
   private static class CallSiteGroup {
      TimedEntry first;

      ArrayList<TimedEntry> sites = new ArrayList<TimedEntry>();

      public void add(TimedEntry timedEntry, boolean extendedMode) {
         sites.add(timedEntry);
         if (first == null) {
            // The first entry is copied rather than kept, so later merges leave the stored site
            // entries unchanged.
            first = extendedMode ? new ExtendedTimedEntry(timedEntry) : new TimedEntry(timedEntry);
         } else {
            first.merge(timedEntry);
         }
      }

      /**
       * Two groups are equal when their merged entries point at records with the same id. first is
       * set by the first add, which the callers here make right after creating a group.
       */
      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (other instanceof CallSiteGroup) {
            CallSiteGroup group = (CallSiteGroup) other;
            if (first.getRecord().getId() == group.first.getRecord().getId()) {
               return true;
            }
         }

         return false;
      }

      @Override
      public int hashCode() {
         return first.getRecord().getId();
      }

      /**
       * A true marker precedes each group so the reader knows another follows. usedLookups is
       * passed on to the entry's writeTo and later drives the record section in serialize.
       */
      public void writeTo(DataOutputStream out, int version, Set<ProbeRecord> usedLookups) throws IOException {
         out.writeBoolean(true);
         first.writeTo(out, version, usedLookups);
      }
   }

   /**
    * One recorder per thread, created on the first get.
    */
   private static ThreadLocal<SampleRecorder> instances = new ThreadLocal<SampleRecorder>() {
      protected SampleRecorder createRecorder() {
         return new SampleRecorder();
      }

      @Override
      protected SampleRecorder initialValue() {
         return createRecorder();
      }
   };

   static SampleRecorder current() {
      return instances.get();
   }

   /**
    * Summary table collected for the current thread.
    * <p/>
    * NOT thread safe.
    */
   private HashIntMap<CallSiteGroup> groups = new HashIntMap<CallSiteGroup>();

   private PathCollector collector = new PathCollector();

   private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

   private DataOutputStream out = new DataOutputStream(bytes);

   /**
    * Resolved pointer to probe.
    */
   private CalleeProbe probe;

   /**
    * Drops all groups and the cached probe, so the next record call looks the probe up again.
    */
   public void reset() {
      try {
         groups = new HashIntMap<CallSiteGroup>();
         probe = null;
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   /**
    * sampleData serves as the series codes for collectRoots, so only root entries those codes
    * accept are grouped. Nothing is recorded when no probe of that name is found, and errors are
    * printed and swallowed.
    */
   public void recordSamples(ProbeTable table, String probeName, long[] sampleData) {
      try {
         resolveProbe(table, probeName);
         if (probe == null) {
            return;
         }
         boolean extended = probe.getConfig().isSorted();
         Collection<BaseEntry> allSources = probe.getSettings().samples();
         for (BaseEntry root : collector.collectRoots(allSources, sampleData, extended)) {
            // The cast holds because collectRoots builds timed entries.
            TimedEntry timedEntry = (TimedEntry) root;
            ProbeRecord pointer = timedEntry.getRecord();
            CallSiteGroup group = groups.get(pointer.getId());
            if (group == null) {
               group = new CallSiteGroup();
               groups.put(pointer.getId(), group);
            }
            group.add(timedEntry, extended);
         }
         // Empties the collector so its copies are not kept past this call.
         collector.clear();
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   /**
    * Makes two passes over the probe's samples: first with the given codes, then with each code
    * negated, where matches get count -1. The negation is done in place, so the caller's array
    * holds the negated codes afterwards; for example, {4, 7} ends as {-4, -7}.
    */
   public void recordDelta(ProbeTable table, String probeName, long value, long[] seriesCodes) {
      try {
         resolveProbe(table, probeName);
         if (probe == null) {
            return;
         }

         accumulate(value, seriesCodes, false);

         // second pass with negated series codes
         for (int i = 0; i < seriesCodes.length; i++) {
            seriesCodes[i] = -seriesCodes[i];
         }
         accumulate(value, seriesCodes, true);
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   /**
    * Every matching entry gets value as its value before grouping, and in the negated pass its
    * count is set to -1.
    */
   private void accumulate(long value, long[] seriesCodes, boolean negate) {
      boolean extended = probe.getConfig().isSorted();
      for (BaseEntry callee : collector.collectMatching(probe.getSettings().samples(), seriesCodes, extended)) {
         TimedEntry timedEntry = (TimedEntry) callee;
         timedEntry.setValue(value);
         if (negate) {
            ((BaseEntry) timedEntry).setCount(-1);
         }
         ProbeRecord pointer = timedEntry.getRecord();
         CallSiteGroup group = groups.get(pointer.getId());
         if (group == null) {
            group = new CallSiteGroup();
            groups.put(pointer.getId(), group);
         }
         group.add(timedEntry, extended);
      }
      collector.clear();
   }

   /**
    * Looks up only when no probe is cached, so after the first hit a different probeName is
    * ignored until reset. A miss leaves the field null and is retried on the next call.
    */
   private void resolveProbe(ProbeTable table, String probeName) {
      if (probe == null) {
         probe = table.findProbe(probeName);
      }
   }

   /**
    * Serializes contents.
    * 
    * @return serialized contents
    */
   public byte[] serialize(int version) {
      // Stream layout: true plus group data for each group, then false; then true plus id and name
      // for each used record whose flag is still false, then a closing false. The flag is set
      // after writing, so a record goes out only once across later calls. Returns null on any
      // error.
      try {
         // The buffer is reused, and reset drops the previous result.
         bytes.reset();
         Set<ProbeRecord> usedLookups = new HashSet<ProbeRecord>();
         for (CallSiteGroup group : groups.values()) {
            group.writeTo(out, version, usedLookups);
         }
         out.writeBoolean(false);
         for (ProbeRecord pointer : usedLookups) {
            if (!pointer.isEnabled()) {
               out.writeBoolean(true);
               pointer.writeTo(out);
               pointer.setEnabled(true);
            }
         }
         out.writeBoolean(false);

         return bytes.toByteArray();
      } catch (Throwable t) {
         t.printStackTrace();
         return null;
      }
   }

   /**
    * Looks up the group whose record id equals currentRound and returns three rows with one column
    * per recorded site: value, group value for captureGroups, and count. The count is negated for
    * inverted entries, so an inverted entry with count 3 gives -3. Returns null when no such group
    * exists or on error.
    */
   public long[][] snapshot(int currentRound, int captureGroups) {
      try {
         long[][] samples = null;
         CallSiteGroup group = groups.get(currentRound);
         if (group != null) {
            List<TimedEntry> sources = group.sites;
            samples = new long[3][sources.size()];
            for (int i = 0; i < sources.size(); i++) {
               TimedEntry data = sources.get(i);
               samples[0][i] = data.getValue();
               samples[1][i] = data.getGroupValue(captureGroups);

               samples[2][i] = data.isInverted() ? -((BaseEntry) data).getCount() : ((BaseEntry) data).getCount();
            }
         }

         return samples;
      } catch (Throwable t) {
         t.printStackTrace();
         return null;
      }
   }
}
