/*
 * Keeps static lists of CPU and heap threshold triggers and feeds them periodic percentage
 * samples. create builds a trigger for a cpuThreshold or heapThreshold node and registers it in
 * the matching list. checkThresholds then passes each sample, with one shared timestamp, to every
 * trigger in that list. A value of -1 marks a metric as unavailable.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.util.JavaVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThresholdRegistry  {
  private static List<ThresholdTrigger> cpuThresholds = new ArrayList<ThresholdTrigger>();
  private static List<ThresholdTrigger> heapThresholds = new ArrayList<ThresholdTrigger>();

  private static boolean cpuWarned;
  /**
   * reset does not clear these warning flags, so each notice is printed at most once per load of
   * this class.
   */
  private static boolean heapWarned;

  public synchronized static void reset() {
    cpuThresholds.clear();
    heapThresholds.clear();
  }
  
  public synchronized static ThresholdTrigger register(ThresholdTrigger thresholdTrigger, boolean cpuThreshold) {
    if (cpuThreshold) {
      cpuThresholds.add(thresholdTrigger);
    } else {
      heapThresholds.add(thresholdTrigger);
    }
    return thresholdTrigger;
  }
  
  /**
   * Not synchronized itself; only the list change inside register holds the class lock.
   */
  public static ThresholdTrigger create(ConfigNode configNodeTrigger) throws IOException {
    ThresholdTrigger trigger = null;
    String match = configNodeTrigger.getName();
    if (match.equals("cpuThreshold")) {
      trigger = register(new ThresholdTrigger(configNodeTrigger), true);
    } else if (match.equals("heapThreshold")) {
      trigger = register(new ThresholdTrigger(configNodeTrigger), false);
    }
    return trigger;
  }

  /**
   * Example: checkThresholds(-1, 45) updates every CPU trigger with 45. If heap triggers are
   * registered, it also prints the heap notice, but only the first time.
   */
  public synchronized static void checkThresholds(int heapSize, int cpuSize) {
    long time = System.currentTimeMillis();
    if (cpuSize == -1) {
      if (!cpuWarned && cpuThresholds.size() > 0) {
        cpuWarned = true;
        System.err.println("JProfiler> *******************************************************************");
        System.err.println("JProfiler> WARNING: CPU threshold triggers are not available.");
        if (JavaVersion.majorVersion >= 9) {
          System.err.println("JProfiler> JDK module java.management might not be present.");
        }
        System.err.println("JProfiler> *******************************************************************");
      }
    } else {
      for (ThresholdTrigger thresholdTrigger: cpuThresholds) {
        thresholdTrigger.update(cpuSize, time);
      }
    }
    if (heapSize == -1) {
      if (!heapWarned && heapThresholds.size() > 0) {
        heapWarned = true;
        System.err.println("JProfiler> *******************************************************************");
        System.err.println("JProfiler> WARNING: Heap threshold triggers are not available.");
        System.err.println("JProfiler> *******************************************************************");
      }
    } else {
      for (ThresholdTrigger thresholdTrigger: heapThresholds) {
        thresholdTrigger.update(heapSize, time);
      }
    }
  }
}
