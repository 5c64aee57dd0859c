/*
 * Per-thread collector that gathers metrics nodes from one probe, filters them and reports totals.
 * ensureProbe binds the first probe looked up and registers sampleConsumer, which groups incoming
 * nodes by tree id in byGroup. recordSamples and recordPair pass the selected nodes into per-entry
 * MethodAggregates in byProbe, which serialize and getStatistics read. recordWithFilter and
 * recordLongs instead store each selection per window and write its totals to native memory.
 * startSession or another record call must bind currentProbe before recordWithFilter, recordLongs
 * or serialize are used, because those dereference it directly.
 */
package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.calltree.MetricsNodeFactory;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.probe2.filter.EntryFilter;
import com.torrenex.agent.base.probe2.filter.ExcessTimeMode;
import com.torrenex.agent.base.util.UnsafeAccess;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.runtime.util.collections.primitive.LongObjectHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** Collects measurements for a particular probe */
final class ProbeCollector {
  /**
   * These bits are ORed together in startSession; a detailed, monotonic probe without extended
   * recording yields 0x4 | 0x1 = 0x5.
   */
  private static final int FLAG_CALLS = 0x00000001;
  private static final int FLAG_EXTENDED = 0x00000002;
  private static final int FLAG_DETAIL = 0x00000004;
  
  /**
   * Zero-length array passed to toArray so that storeSamples gets an array of the exact element
   * type.
   */
  private static final MetricsNode[] EMPTY_ARRAY = new MetricsNode[0];
  
  /** Thread local storage of the collector */
  private static ThreadLocal<ProbeCollector> threadInstance = PlatformSupport.getPlatformHelper()
      .createThreadLocal(ProbeCollector::new);

  /**
   * Retrieve a thread instance collector
   * 
   * @return the current collector
   */
  static ProbeCollector forCurrentThread() {
    // Each thread gets its own collector, created the first time that thread calls this.
    return threadInstance.get();
  }

  /** Aggregates by payload entry id */
  private HashIntMap<MethodAggregate> byProbe = new HashIntMap<>();

  /** Received nodes by tree id */
  private HashIntMap<List<MetricsNode>> byGroup = new HashIntMap<>();

  /** Collected samples by window id */
  private LongObjectHashMap<MetricsNode[]> resultsById = new LongObjectHashMap<>();

  /**
   * Reused for every selection; each caller clears it afterwards so the nodes are not kept until
   * the next query.
   */
  private ProbeFilter probeSelector = new ProbeFilter();

  /** A stream to serialize output */
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  /** Convenience wrapper over buffer stream */
  private DataOutputStream bufferStream = new DataOutputStream(buffer);

  /**
   * Set once by ensureProbe and kept until reset, so later probe names passed to the record
   * methods are ignored.
   */
  private ProbeContext currentProbe;
  private EntryFilter currentFilter;

  /**
   * Groups incoming nodes by their tree id
   */
  private final EventRecorder.NodeVisitor sampleConsumer = node -> {
    int id = node.getTreeId();
    
    // The list for a tree id is created on its first node; later nodes with the same id are
    // appended in arrival order.
    List<MetricsNode> samples = byGroup.get(id);
    if (samples == null) {
      samples = new ArrayList<>();
      byGroup.put(id, samples);
    }
    samples.add(node);
  };

  /**
   * A null timestamps array selects every node in the fixed groups; otherwise only nodes whose
   * timestamp is in the array are selected. Failures are printed and swallowed.
   */
  public void recordSamples(ProbeManager context, int type, String probeName,
      long[] timestamps) {
    try {
      ensureProbe(context, probeName);

      if (currentProbe != null) {
        boolean hidden = currentProbe.getMetaData().isHidden();
        boolean exported = currentProbe.getMetaData().isExported();

        Collection<MetricsNode> samples = probeSelector.collectByLongs(byGroup, timestamps,
            type, hidden, exported, null);
        for (MetricsNode node : samples) {
          addToBucket(node, type, hidden, exported);
        }
        probeSelector.clear();
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }
  
  private void addToBucket(MetricsNode node, int type, boolean hidden, boolean exported) {
    // Nodes with neither time nor count for this kind are dropped, so empty entries never get an
    // aggregate. The rest are bucketed by their payload entry id.
    if (node.getTimeOfKind(type) > 0 || node.getCountOfKind(type) > 0) {
      int entryId = node.getPayloadNode().getEntryId();
      MethodAggregate entry = byProbe.get(entryId);
      if (entry == null) {
        entry = new MethodAggregate();
        byProbe.put(entryId, entry);
      }
      entry.add(node, hidden, exported);
    }
  }

  public void reset() {
    try {
      byProbe = new HashIntMap<>();
      byGroup = new HashIntMap<>();
      resultsById = new LongObjectHashMap<>();
      currentProbe = null;
      currentFilter = null;
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Clears the descriptor store and all collector state, binds the probe and compiles the filter.
   * The result is the capability flags, or 0 when the probe has no metadata. An unknown probe name
   * fails inside ensureProbe, is caught, and also returns 0.
   */
  public int startSession(ProbeManager context, String probe,
      String filter, boolean removeRecursion, int excessTime,
      boolean removeUnknown) {
    try {
      context.descriptorStore.clear();
      reset();
      
      ensureProbe(context, probe);
      // A null filter string leaves currentFilter null, and that null is handed on to
      // EntryFilter.accepts during selection.
      currentFilter = filter == null ? null
          : new EntryFilter(filter,
              removeRecursion, ExcessTimeMode.fromId(excessTime),
              removeUnknown)
            .compile();

      if (currentProbe.getMetaData() == null) {
        return 0;
      }

      return (currentProbe.getCollector().isDetailedRecording() ? FLAG_DETAIL : 0) |
          (currentProbe.getCollector().isExtendedRecording() ? FLAG_EXTENDED : 0) |
          (currentProbe.getMetaData().isMonotonic() ? FLAG_CALLS : 0);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    return 0;
  }

  /**
   * Makes two passes into the same buckets. The first uses the ids as given; the second negates
   * the caller's array in place, so [5, 7] becomes [-5, -7] and stays that way after the call. It
   * then selects again with each node's tree id set to -1.
   */
  public void recordPair(ProbeManager context, int type, String probeName,
      long windowId, int[] timeStamps) {
    try {
      ensureProbe(context, probeName);

      if (currentProbe != null) {
        recordFiltered(windowId, timeStamps, type, false);
        for (int i = 0; i < timeStamps.length; i++) {
          timeStamps[i] = -timeStamps[i];
        }
        recordFiltered(windowId, timeStamps, type, true);
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * includeDeferred is true, so each id also pulls in the group stored under its negation. The
   * merged result is stored for windowId and its totals are written at resultsPointer.
   */
  public void recordWithFilter(long windowId, int[] timeStamps, int type,
      long resultsPointer) {
    try {
      boolean useHidden = currentProbe.getMetaData().isHidden();
      boolean useExported = currentProbe.getMetaData().isExported();

      Collection<MetricsNode> samples = probeSelector.collectByIds(byGroup, timeStamps,
          type, useHidden, useExported, true, currentFilter);
      storeSamples(windowId, type, resultsPointer, samples);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  public void recordLongs(long windowId, long[] timeStamps, int type,
      long resultsPointer) {
    try {
      boolean useHidden = currentProbe.getMetaData().isHidden();
      boolean useExported = currentProbe.getMetaData().isExported();

      Collection<MetricsNode> samples = probeSelector.collectByLongs(byGroup, timeStamps,
          type, useHidden, useExported, currentFilter);
      storeSamples(windowId, type, resultsPointer, samples);
      // Pending nodes and the filter are dropped after each call, so a later selection sees only
      // nodes that arrive afterwards, with no filter.
      byGroup.clear();
      currentFilter = null;
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  public MetricsNode[] getSamples(long windowId) {
    // Null when nothing has been stored for this window since the last reset.
    return resultsById.get(windowId);
  }

  /** Stores the samples and writes total time and count to native memory */
  private void storeSamples(long windowId, int type, long valuePointer,
      Collection<MetricsNode> calls) {
    long totalTime = 0;
    long totalCount = 0;
    // The collection is the key-set view of the filter's map, so it must be copied to an array
    // before probeSelector.clear empties it.
    MetricsNode[] results = calls.toArray(EMPTY_ARRAY);
    resultsById.put(windowId, results);
    for (MetricsNode node : results) {
      totalTime += node.getTimeOfKind(type);
      totalCount += node.getCountOfKind(type);
    }
    probeSelector.clear();
    // The total time goes at valuePointer and the total count 8 bytes later, so the target must
    // provide 16 bytes.
    UnsafeAccess.putLong2(valuePointer, totalTime);
    UnsafeAccess.putLong2(valuePointer + 8, totalCount);
  }

  private void recordFiltered(long windowId, int[] timeStamps, int type,
      boolean extraValidation) {
    boolean useHidden = currentProbe.getMetaData().isHidden();
    boolean useExported = currentProbe.getMetaData().isExported();

    Collection<MetricsNode> samples = probeSelector.collectByIds(byGroup, timeStamps,
        type, useHidden, useExported, false, currentFilter);
    for (MetricsNode node : samples) {
      // Tags each node with the window it was requested for; getStatistics later reports this
      // value as row 0.
      node.setRequestedTreeId(windowId);
      if (extraValidation) {
        node.setTreeId(-1);
      }
      addToBucket(node, type, useHidden, useExported);
    }
    probeSelector.clear();
  }

  /**
   * The lookup runs only while no probe is bound. After each reset, the next call looks the probe
   * up and registers sampleConsumer again.
   */
  private void ensureProbe(ProbeManager context, String probe) {
    if (currentProbe == null) {
      currentProbe = context.findProbe(probe);
      currentProbe.getCollector().addNodeVisitor(sampleConsumer);
    }
  }
  
  /**
   * Output layout: the exported flag, then true followed by a tree for each qualifying aggregate,
   * then false, then the unsent descriptors, then the detailed-recording flag. The descriptor
   * store is cleared first so it collects only what this output refers to. Returns null on
   * failure.
   */
  public byte[] serialize(ProbeManager context, int type) {
    try {
      context.descriptorStore.clear();
      byGroup.clear();
      buffer.reset();

      boolean monotonic = false;
      boolean exported = false;
      if (currentProbe.getMetaData() != null) {
        monotonic = currentProbe.getMetaData().isMonotonic();
        exported = currentProbe.getMetaData().isExported();
      }
      
      bufferStream.writeBoolean(exported);
      Iterator<MethodAggregate> iterator = byProbe.values().iterator();
      while (iterator.hasNext()) {
        iterator.next().writeTo(bufferStream, type, monotonic, exported, context.descriptorStore);
      }

      // Each tree is preceded by true, so this false tells the reader the list has ended.
      bufferStream.writeBoolean(false);
      context.descriptorStore.writeUnsent(bufferStream);

      bufferStream.writeBoolean(currentProbe.getCollector().isDetailedRecording());

      return buffer.toByteArray();
    } catch (Throwable ex) {
      ex.printStackTrace();
}
    return null;
  }

  /**
   * Row 0 holds the requested tree ids, row 1 the times and row 2 the counts, with one column per
   * sample in insertion order. A synthetic node with count 4 is reported as -4. Returns null for
   * an unknown entry id or on failure.
   */
  public long[][] getStatistics(int collectorId, int type) {
    try {
      MethodAggregate probe = byProbe.get(collectorId);
      if (probe != null) {
        List<MetricsNode> calls = probe.samples;
        long[][] stats = new long[3][calls.size()];
        for (int i = 0; i < calls.size(); i++) {
          MetricsNode node = calls.get(i);
          stats[0][i] = node.getRequestedTreeId();
          stats[1][i] = node.getTimeOfKind(type);
          stats[2][i] = node.isSynthetic()
              ? -node.getCountOfKind(type)
              : node.getCountOfKind(type);
        }
        return stats;
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Keeps every node added for one entry, plus a single merged node built from the first one and
   * accumulated with each later one.
   */
  private static class MethodAggregate {
    ArrayList<MetricsNode> samples = new ArrayList<>();
    MetricsNode aggregate;

    public void add(MetricsNode node, boolean hidden, boolean exported) {
      samples.add(node);
      if (aggregate == null) {
        aggregate = MetricsNodeFactory.create(node, hidden, exported);
      } else {
        aggregate.accumulate(node);
      }
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (other instanceof MethodAggregate) {
        MethodAggregate probe = (MethodAggregate) other;
        // Equality and hashCode both use the merged node's entry id, which exists only after the
        // first add.
        return aggregate.getPayloadNode().getEntryId() == probe.aggregate.getPayloadNode()
            .getEntryId();
      }
      return false;
    }

    @Override
    public int hashCode() {
      return aggregate.getPayloadNode().getEntryId();
    }

    public void writeTo(DataOutputStream bufferStream, int type, boolean monotonic,
        boolean exported,
        RecordStore processedSet) throws IOException {
      // An aggregate is written when the probe is monotonic, the kind is wait, its time is
      // positive, or the probe is exported and its count is positive. Otherwise nothing is
      // written, not even a false marker.
      if (monotonic || type == MetricsNode.KIND_WAIT || aggregate.getTimeOfKind(type) > 0
          || exported && aggregate.getCountOfKind(type) > 0) {
        bufferStream.writeBoolean(true);
        aggregate.writeTree(bufferStream, type, processedSet);
      }
    }
  }
}
