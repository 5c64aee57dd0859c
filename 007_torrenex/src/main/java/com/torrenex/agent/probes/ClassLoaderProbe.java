/*
 * Records class loads and tracked objects for a chart named "ClassLoader". onClassLoad records a
 * frame per loaded class while the engine is active. The handler from createHandler records each
 * object once by its class name and keeps the value data in loadedClasses, keyed by the object.
 * When that map evicts an entry, ClassRecorder turns the value data back into an entry and records
 * it.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.probe2.Arguments;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.core.probe3.telemetry.TrackedValue;
import com.torrenex.agent.core.probe3.tracking.CallFrame;
import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.util.collections.SynchronizedMap;

import java.util.Collections;
import java.util.Map;

public class ClassLoaderProbe extends AbstractInterceptor {
  /**
   * Single shared instance returned by getInstance, created eagerly when the class is initialized.
   */
  private static ClassLoaderProbe INSTANCE = new ClassLoaderProbe();
  /**
   * Inner map evictions go to ClassRecorder, and the outer Collections wrapper synchronizes every
   * call on the map.
   */
  private Map<Object, TrackedValue> loadedClasses = 
    Collections.synchronizedMap(new SynchronizedMap().withListener(new ClassRecorder()));
  
  public static ClassLoaderProbe getInstance() {
    return INSTANCE;
  }

  @Override
  public MetricBuilder getConfig() {
    ChartDescriptor sensor = (ChartDescriptor)MetricBuilder.create("ClassLoader").setExpanded(false).setVisible(true).setHidden(true).setNormalized(true);
    sensor.setHidden(true).setSelectable(true).setReset(true);
    sensor.setLabel("Collected");
    sensor.setSeriesNames(new String[] { "Class load" });
    // Index 0 selects the single "Class load" series for both the histogram and the id.
    int[] index = { 0 };
    sensor.addHistogram("Class loads", index, "cl", false);
    sensor.addGauge("Recorded Class Loaders", "cl");
    sensor.addId("Class", index);
    return sensor;
  }

  @Override
  public InterceptionMethod[] openScope() {
    return new InterceptionMethod[0];
  }

  public void onClassLoad(Class clazz, ClassLoader loader) {
    if (this.engine.isActive()) {
      // Nothing is recorded while the engine is inactive; otherwise the class name and loader
      // produce a frame, which is then recorded.
      CallFrame record = (CallFrame)this.engine.record(clazz.getName(), 0, loader);
      this.engine.record(record);
    }
  }

  @Override
  public HotspotRecorder.CreationInfoProvider createHandler() {
    return new HotspotRecorder.CreationInfoProvider() {
      @Override
      public Arguments create(Object object) {
        // The value data is kept so that a later eviction can still record this object.
        CallFrame record = (CallFrame)ClassLoaderProbe.this.engine.recordOnce(object.getClass().getName(), object);
        ClassLoaderProbe.this.loadedClasses.put(object, record.getValueData());
        return record;
      }
    };
  }

  @Override
  public void configure(ConfigurableProbe probe, ProbeState oldState, boolean enabled)
  {
    super.configure(probe, oldState, enabled);
    // An old state of DISABLED passes false to AgentControl.a; ENABLED passes true only while
    // inEvent is set; any other old state calls nothing after super.
    if (oldState == ProbeState.DISABLED)
      AgentControl.a(false);
    else if ((oldState == ProbeState.ENABLED) && (this.inEvent))
      AgentControl.a(true);
  }

  @Override
  public void setFlags(boolean enabled, boolean selfProfiling)
  {
    super.setFlags(enabled, selfProfiling);
    // AgentControl.a is called only while recording is set.
    if (this.recording)
      AgentControl.a(enabled);
  }

  @Override
  public void reset()
  {
    super.reset();
    // lookup only for its side effect on the map
    this.loadedClasses.containsKey(null);
  }

  private class ClassRecorder implements SynchronizedMap.RemovalListener<TrackedValue> {
    @Override
    public void onEvict(TrackedValue info) {
      // Evictions that happen while the engine is inactive are dropped without recording.
      if (ClassLoaderProbe.this.engine.isActive()) {
        ClassLoaderProbe.this.engine.record((BaseEntry) ClassLoaderProbe.this.engine.startFromData(info));
      }
    }
  }
}
