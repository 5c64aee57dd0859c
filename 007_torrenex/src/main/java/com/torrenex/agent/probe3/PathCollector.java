/*
 * Gathers entries with a positive count from event buckets and, on the aggregating paths, folds
 * equal entries into one copy per key. collect walks buckets by group id, while collectMatching
 * and collectRoots filter a flat collection by parent or series code and copy the matches into
 * timed entries. Every path reuses this instance's map or list and returns it directly, so a
 * result is only valid until the next collect or clear call. No lock guards the shared state.
 */
package com.torrenex.agent.probe3;

import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe3.entries.ExtendedTimedEntry;
import com.torrenex.agent.core.probe3.entries.SimpleEntry;
import com.torrenex.agent.core.probe3.entries.TimedEntry;
import com.torrenex.agent.telemetry.model.EventBucket;
import com.torrenex.agent.core.util.collections.primitive.LongArrayFilter;
import com.torrenex.agent.core.util.collections.primitive.ValueFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects entries and aggregates equal ones.
 */
class PathCollector {
   /**
    * Aggregated entries, keyed by themselves.
    */
   private HashMap<BaseEntry, BaseEntry> entries = new HashMap<BaseEntry, BaseEntry>();

   /**
    * Result list of the single-group path; it is returned as is, not copied.
    */
   private ArrayList<BaseEntry> pending = new ArrayList<BaseEntry>();

   /**
    * Collects all entries with a positive count from the given groups.
    */
   public Collection<BaseEntry> collect(Map<Integer, EventBucket> tree, int[] rootGroups) {
      // With only one group nothing needs merging, so the original entries are returned rather
      // than copies.
      if (rootGroups.length == 1) {
         // optimized single-group collector
         pending.clear();
         EventBucket group = tree.get(rootGroups[0]);
         if (group != null) {
            BaseEntry[] callees = group.events;
            if (callees != null) {
               // This loop covers the slots below the bucket count and the next loop covers the
               // rest, so together they visit every slot of the array. Null slots and counts of
               // zero or less are skipped.
               for (int i = 0; i < callees.length && i < group.count; i++) {
                  BaseEntry callee = callees[i];
                  if (callee != null && callee.getCount() > 0) {
                     pending.add(callee);
                  }
               }
               for (int i = group.count; i < callees.length; i++) {
                  BaseEntry callee = callees[i];
                  if (callee != null && callee.getCount() > 0) {
                     pending.add(callee);
                  }
               }
            }
         }
         return pending;
      }

      // aggregated collector for multiple groups
      entries.clear();
      // Group ids missing from the tree are skipped. Entries from all groups go through addEntry
      // with parent id 0, which turns off the parent check and yields plain SimpleEntry copies.
      for (int id : rootGroups) {
         EventBucket group = tree.get(id);
         if (group != null) {
            BaseEntry[] callees = group.events;
            if (callees != null) {
               for (int i = 0; i < callees.length && i < group.count; i++) {
                  BaseEntry callee = callees[i];
                  if (callee != null && callee.getCount() > 0) {
                     addEntry(0, callee, false, false);
                  }
               }
               for (int i = group.count; i < callees.length; i++) {
                  BaseEntry callee = callees[i];
                  if (callee != null && callee.getCount() > 0) {
                     addEntry(0, callee, false, false);
                  }
               }
            }
         }
      }

      // A live view of the map's keys, which the next call empties.
      return entries.keySet();
   }

   private void addEntry(int parentId, BaseEntry source, boolean demandGroup, boolean extendedData) {
      // a non-zero parent id must match the source's parent id
      if (parentId != 0 && source.getParentId() != parentId) {
         return;
      }

      // A fresh copy serves as the key, so merges only change copies held here and never the
      // source entry.
      SimpleEntry entry = createEntry(source, demandGroup, extendedData);

      // Copies that are equal by the entry type's equals and hashCode meet here: the first one
      // stays as the key and later ones are merged into it.
      SimpleEntry existing = (SimpleEntry) this.entries.get(entry);
      if (existing != null) {
         // aggregate properties
         existing.merge(entry);
      } else {
         this.entries.put(entry, entry);
      }
   }

   /**
    * demandGroup selects a timed entry, extended when extendedData is set, and otherwise a plain
    * SimpleEntry. SampleRecorder casts the results of collectMatching and collectRoots to
    * TimedEntry, which depends on those methods passing true.
    */
   private SimpleEntry createEntry(BaseEntry source, boolean demandGroup, boolean extendedData) {
      SimpleEntry entry;
      if (demandGroup) {
         if (extendedData) {
            entry = new ExtendedTimedEntry(source);
         } else {
            entry = new TimedEntry(source);
         }
      } else {
         entry = new SimpleEntry(source);
      }
      return entry;
   }

   public void clear() {
      entries.clear();
      pending.clear();
   }

   public Collection<BaseEntry> collectMatching(Collection<BaseEntry> allSources, long[] seriesCodes, boolean extended) {
      entries.clear();
      // Keeps sources whose parent code the filter built from seriesCodes accepts. The source's
      // own parent id is passed, so the parent check in addEntry always matches.
      ValueFilter valueFilter = new LongArrayFilter(seriesCodes);
      for (BaseEntry source : allSources) {
         if (valueFilter.accepts(source.getParentCode())) {
            addEntry(source.getParentId(), source, true, extended);
         }
      }

      return entries.keySet();
   }

   /**
    * Keeps only roots, meaning entries with parent code 0. A null seriesCodes accepts every root;
    * otherwise the entry's series code must pass the filter.
    */
   public Collection<BaseEntry> collectRoots(Collection<BaseEntry> allSources, long[] seriesCodes, boolean extended) {
      entries.clear();
      ValueFilter valueFilter = null;
      if (seriesCodes != null) {
         valueFilter = new LongArrayFilter(seriesCodes);
      }
      for (BaseEntry source : allSources) {
         if (source.getParentCode() == 0 && (valueFilter == null || valueFilter.accepts(source.getSeriesCode()))) {
            addEntry(source.getParentId(), source, true, extended);
         }
      }
      return entries.keySet();
   }

}
