/*
 * Keeps the probes of one table in a name map plus an array snapshot, alongside the bucket map by
 * id, dictionaries, histograms, a path collector and an output buffer. The name map is replaced,
 * never changed in place: each update builds a new map and publishes it with a new array through
 * volatile fields. Readers of findProbe or probeArray therefore see either the whole old set or
 * the whole new set without locking.
 */
package com.torrenex.agent.probe3;

import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.telemetry.model.EventBucket;
import com.torrenex.agent.core.util.collections.primitive.HashNameDictionary;
import com.torrenex.agent.core.util.collections.primitive.NameDictionary;
import com.torrenex.agent.core.util.collections.primitive.SampleHistogram;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds probes by id and by name, together with an output buffer.
 */
public class ProbeTable {
   public Map<Integer, EventBucket> probesById;

   public NameDictionary dictionary = new HashNameDictionary();

   public final SampleHistogram stats = new SampleHistogram();

   public final SampleHistogram collector = new SampleHistogram();

   public PathCollector snapshots = new PathCollector();

   public final Object lock = new Object();

   public boolean triggersLoaded;

   private volatile Map<String, CalleeProbe> probesByName = new HashMap<String, CalleeProbe>();

   public volatile CalleeProbe[] probeArray = new CalleeProbe[0];

   public volatile boolean enabled;

   public ByteArrayOutputStream bytes = new ByteArrayOutputStream();

   /**
    * Writes into bytes; the constructor sets it up.
    */
   public DataOutputStream out;

   public String label;

   public ProbeTable(Map<Integer, EventBucket> probesById, boolean enabled) {
      out = new DataOutputStream(bytes);
      this.probesById = probesById;
      this.enabled = enabled;
   }

   public Map<Integer, EventBucket> getProbesById() {
      return probesById;
   }

   /**
    * A later probe with a name already seen replaces the earlier one.
    */
   public void replaceAll(Collection<CalleeProbe> probes) {
      Map<String, CalleeProbe> map = new HashMap<String, CalleeProbe>();
      for (CalleeProbe groupedStats : probes) {
         map.put(groupedStats.getName(), groupedStats);
      }
      store(map);
   }

   /**
    * The map is stored first and the array is built from it, so both hold the same probes. The
    * array follows the map's iteration order.
    */
   private void store(Map<String, CalleeProbe> map) {
      probesByName = map;
      probeArray = probesByName.values().toArray(new CalleeProbe[probesByName.size()]);
   }

   /**
    * Copies the current map so readers never see it mid-change; a probe with the same name
    * replaces the old one.
    */
   public void addProbe(CalleeProbe probe) {
      Map<String, CalleeProbe> newMap = new HashMap<String, CalleeProbe>(probesByName);
      newMap.put(probe.getName(), probe);
      store(newMap);
   }

   public CalleeProbe findProbe(String name) {
      return probesByName.get(name);
   }

   /**
    * Restarts the recorders of all probes after their classes were instrumented again.
    */
   public void reinstrument() {
      for (CalleeProbe probe : probeArray) {
         probe.getSettings().restart();
      }
   }

   /**
    * Clears the table flag and rebuilds the set from only those probes whose settings are enabled.
    */
   public void removeDisabled() {
      enabled = false;
      Map<String, CalleeProbe> map = new HashMap<String, CalleeProbe>();
      for (CalleeProbe probe : probeArray) {
         if (probe.getSettings().isEnabled()) {
            map.put(probe.getName(), probe);
         }
      }
      store(map);
   }
}
