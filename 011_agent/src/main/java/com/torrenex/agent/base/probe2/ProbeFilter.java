/*
 * Selects metrics nodes and merges nodes that compare equal into one. collect reads call-node
 * buffers by index. collectByIds and collectByLongs read lists grouped by tree id and check each
 * node for data and against an EntryFilter. Matches pass through addIfMatching, which stores a
 * node or merges it into an equal one already stored. The returned collections are views of the
 * filter's own fields, so they change on the next call or on clear.
 */
package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.calltree.CallNode;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.calltree.MetricsNodeFactory;
import com.torrenex.agent.base.descriptors.CallNodeBuffer;
import com.torrenex.agent.base.probe2.filter.EntryFilter;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A filter for samples when serializing output */
class ProbeFilter {
  /**
   * Maps each node to itself so an equal node found later can be merged into the stored one.
   */
  private HashMap<MetricsNode, MetricsNode> keyedSamples = new HashMap<>();
  private ArrayList<MetricsNode> orderedSamples = new ArrayList<>();

  /**
   * With exactly one index, matching nodes are returned in buffer order with no merging. With more
   * indices, equal nodes are merged. Each buffer is scanned from slot 0 up to its limit and then
   * from the limit to the end. Null slots and nodes with a count of 0 are skipped.
   */
  public Collection<MetricsNode> collect(Map<Integer, CallNodeBuffer> nodes, int[] indices) {
    if (indices.length == 1) {
      orderedSamples.clear();
      CallNodeBuffer callNodes = nodes.get(indices[0]);
      if (callNodes != null) {
        MetricsNode[] sampleNodes = callNodes.nodes;
        if (sampleNodes != null) {
          for (int i = 0; i < sampleNodes.length && i < callNodes.limit; i++) {
            MetricsNode node = sampleNodes[i];
            if (node != null && node.getCount() > 0) {
              orderedSamples.add(node);
            }
          }
          for (int i = callNodes.limit; i < sampleNodes.length; i++) {
            MetricsNode node = sampleNodes[i];
            if (node != null && node.getCount() > 0) {
              orderedSamples.add(node);
            }
          }
        }
      }
      return orderedSamples;
    }
    keyedSamples.clear();
    for (int index : indices) {
      CallNodeBuffer callNodes = nodes.get(index);
      if (callNodes != null) {
        MetricsNode[] sampleNodes = callNodes.nodes;
        if (sampleNodes != null) {
          for (int i = 0; i < sampleNodes.length && i < callNodes.limit; i++) {
            MetricsNode node = sampleNodes[i];
            if (node != null && node.getCount() > 0) {
              // Type 0 accepts every type code, and snapshot false wraps each node with
              // CallNode.create.
              addIfMatching(0, node, false, false, false, false);
            }
          }
          for (int i = callNodes.limit; i < sampleNodes.length; i++) {
            MetricsNode node = sampleNodes[i];
            if (node != null && node.getCount() > 0) {
              addIfMatching(0, node, false, false, false, false);
            }
          }
        }
      }
    }
    return keyedSamples.keySet();
  }
  
  private void addIfMatching(int type, MetricsNode node, boolean snapshot, boolean hidden,
      boolean exported, boolean useTimestamp) {
    // Callers in collectList and collectFromList pass the node's own type code, so for them this
    // test always passes.
    if (type == 0 || node.getTypeCode() == type) {
      MetricsNode hit = resolve(node, snapshot, hidden, exported, useTimestamp);
      
      // The first equal hit is stored; each later equal hit is accumulated into it.
      MetricsNode current = keyedSamples.get(hit);
      if (current != null) {
        current.accumulate(hit);
      } else {
        keyedSamples.put(hit, hit);
      }
    }
  }
  
  private MetricsNode resolve(MetricsNode node, boolean snapshot, boolean hidden, boolean exported, boolean useTimestamp) {
    // A snapshot is a node built by the factory, with its deferred-payload flag set from
    // useTimestamp.
    if (snapshot) {
      MetricsNode copy = MetricsNodeFactory.create(node, hidden, exported);
      copy.setDeferredPayload(useTimestamp);
      return copy;
    } else {
      return CallNode.create(node);
    }
  }

  public void clear() {
    this.keyedSamples.clear();
    this.orderedSamples.clear();
  }

  /**
   * For ids [3] with includeDeferred set, groups 3 and -3 are both read, and nodes from the -3
   * group get useTimestamp true.
   */
  public Collection<MetricsNode> collectByIds(HashIntMap<List<MetricsNode>> calls,
      int[] ids, int type, boolean hidden,
      boolean exported, boolean includeDeferred, EntryFilter filter) {
    this.keyedSamples.clear();
    for (int id : ids) {
      collectList(type, hidden, exported, calls.get(id), filter, false);
      if (includeDeferred) {
        collectList(type, hidden, exported, calls.get(-id), filter, true);
      }
    }
    return this.keyedSamples.keySet();
  }
  
  private void collectList(int nameType, boolean hidden, boolean exported,
      List<MetricsNode> list, EntryFilter filter, boolean useTimestamp) {
    if (list != null) {
      int size = list.size();
      for (int i = 0; i < size; i++) {
        MetricsNode node = list.get(i);
        // The payload is cast to ProbeEntry before filtering.
        if (hasData(node, nameType) && EntryFilter.accepts(filter, (ProbeEntry)node.getPayload())) {
          addIfMatching(node.getTypeCode(), node, true, hidden, exported, useTimestamp);
        }
      }
    }
  }

  /**
   * Only three fixed groups are read: 0, 2147483547 and -2147483547. A null timestamps array means
   * no timestamp restriction.
   */
  public Collection<MetricsNode> collectByLongs(HashIntMap<List<MetricsNode>> calls,
      long[] timestamps, int type, boolean hidden,
      boolean exported, EntryFilter filter) {
    this.keyedSamples.clear();
    LongSet set = null;
    if (timestamps != null) {
      set = new LongSet(timestamps);
    }

    collectFromList(type, hidden, exported, filter, set, calls.get(0));
    collectFromList(type, hidden, exported, filter, set, calls.get(2147483547));
    collectFromList(type, hidden, exported, filter, set, calls.get(-2147483547));
    return this.keyedSamples.keySet();
  }

  private void collectFromList(int type, boolean hidden, boolean exported, EntryFilter filter, LongSet set, List<MetricsNode> nodes) {
    if (nodes != null) {
      for (MetricsNode node : nodes) {
        if ((set == null || set.contains(node.getTimestamp()))
            && (hasData(node, type)
                && EntryFilter.accepts(filter, (ProbeEntry)node.getPayload()))) {
          addIfMatching(node.getTypeCode(), node, true, hidden, exported, false);
        }
      }
    }
  }
  
  private static boolean hasData(MetricsNode node, int type) {
    // A node counts as having data when either its time or its count for the kind is positive.
    return node.getTimeOfKind(type) > 0 || node.getCountOfKind(type) > 0;
  }

}
