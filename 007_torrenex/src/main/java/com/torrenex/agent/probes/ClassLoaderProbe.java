package com.torrenex.agent.probes;

import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.probe2.Arguments;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.core.probe.meta.ProbeContext;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.core.probe.model.ClassInfo;
import com.torrenex.agent.core.probe.record.ClassRecord;
import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.core.util.collect.SynchronizedMap;

import java.util.Collections;
import java.util.Map;

public class ClassLoaderProbe extends AbstractInterceptor {
  /**
   * Created eagerly; getInstance always returns this one object.
   */
  private static ClassLoaderProbe INSTANCE = new ClassLoaderProbe();
  /**
   * Entries evicted from this map are passed to ClassRecorder, which records them.
   */
  private Map<Object, ClassInfo> loadedClasses = 
    Collections.synchronizedMap(new SynchronizedMap().withListener(new ClassRecorder()));
  
  public static ClassLoaderProbe getInstance() {
    return INSTANCE;
  }

  @Override
  public MetricBuilder getConfig() {
    ChartDescriptor sensor = (ChartDescriptor)MetricBuilder.create("ClassLoader").setCounted(false).setTimed(true).setAveraged(true).setSampled(true);
    sensor.setHidden(true).setSelectable(true).setReset(true);
    sensor.setGroup("Collected");
    sensor.setSeriesNames(new String[] { "Class load" });
    int[] index = { 0 };
    sensor.addLine("Class loads", index, "cl", false);
    sensor.addSeries("Recorded Class Loaders", "cl");
    sensor.addSeries("Class", index);
    return sensor;
  }

  @Override
  public InterceptionMethod[] openScope() {
    // No bytecode hooks; data arrives through onClassLoad and the creation handler.
    return new InterceptionMethod[0];
  }

  public void onClassLoad(Class clazz, ClassLoader loader) {
    if (this.probe.isActive()) {
      // Records at index 0, and only while the probe is active.
      ClassRecord record = (ClassRecord)this.probe.createRecord(clazz.getName(), 0, loader);
      this.probe.record(record);
    }
  }

  @Override
  public HotspotRecorder.CreationInfoProvider createHandler() {
    return new HotspotRecorder.CreationInfoProvider() {
      @Override
      public Arguments create(Object object) {
        ClassRecord record = (ClassRecord)ClassLoaderProbe.this.probe.createObjectRecord(object.getClass().getName(), object);
        // The snapshot is kept keyed by the created object; it is recorded only when evicted.
        ClassLoaderProbe.this.loadedClasses.put(object, record.snapshot());
        return record;
      }
    };
  }

  @Override
  public void onStateChanged(ConfigurableProbe probe, ProbeContext oldState, boolean enabled)
  {
    super.onStateChanged(probe, oldState, enabled);
    // DISABLED always turns the agent off. ENABLED turns it on only with enableOnClassLoad, and
    // other states change nothing.
    if (oldState == ProbeContext.DISABLED)
      AgentControl.setEnabled(false);
    else if ((oldState == ProbeContext.ENABLED) && (this.enableOnClassLoad))
      AgentControl.setEnabled(true);
  }

  @Override
  public void setFlags(boolean enabled, boolean selfProfiling)
  {
    super.setFlags(enabled, selfProfiling);
    // The enabled flag reaches AgentControl only when recordClassLoads is set.
    if (this.recordClassLoads)
      AgentControl.setEnabled(enabled);
  }

  @Override
  public void reset()
  {
    super.reset();
    // lookup only for its side effect on the map
    this.loadedClasses.containsKey(null);
  }

  private class ClassRecorder implements SynchronizedMap.RemovalListener<ClassInfo> {
    @Override
    public void onEvict(ClassInfo info) {
      // Evictions while inactive are dropped unrecorded.
      if (ClassLoaderProbe.this.probe.isActive()) {
        ClassLoaderProbe.this.probe.record(ClassLoaderProbe.this.probe.toRecord(info));
      }
    }
  }
}
