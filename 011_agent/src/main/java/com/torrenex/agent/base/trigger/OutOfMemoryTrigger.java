/*
 * Maps the trigger's enabled state onto the HotSpot HeapDumpOnOutOfMemoryError VM option. Each
 * setEnabled call sets the option through the platform MBean server. The constructor only reads
 * configuration, so the option is changed only through setEnabled.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class OutOfMemoryTrigger extends Trigger {
  /**
   * Static and shared by all instances, so the failure notice is printed at most once for all of
   * them.
   */
  private static boolean warned;

  private static void applyHeapDumpOnOom(boolean enabled) {
    try {
      setHeapDumpOnOom(enabled);
    } catch (Throwable e) {
      if (warned) {
        return;
      }
      System.err.println("JProfiler> **********************************************************");
      System.err.println("JProfiler> WARNING: Could not set the OutOfMemory trigger");
      System.err.println("JProfiler> programmatically. This is only possible on Hotspot VMs ");
      System.err.println("JProfiler> with MBean support.");
      System.err.println("JProfiler> **********************************************************");
      warned = true;
    }
  }

  private static void setHeapDumpOnOom(boolean enabled) throws Exception {
    MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    ObjectName on = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
    // Calls the HotSpotDiagnostic MBean's setVMOption(String, String); the signature array must
    // list both parameter types for invoke to resolve the operation.
    mbeanServer.invoke(on, "setVMOption", new Object[] { "HeapDumpOnOutOfMemoryError", enabled ? "true" : "false" }, new String[] { String.class.getName(), String.class.getName() });
  }

  public OutOfMemoryTrigger(ConfigNode configNode) throws IOException {
    super(configNode);
  }

  @Override
  protected void applyEnabled(boolean enabled) {
    applyHeapDumpOnOom(enabled);
  }
}
