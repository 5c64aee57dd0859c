package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.io.ExtendedDataOutput;
import com.torrenex.agent.base.io.PointerUtil;
import com.torrenex.agent.base.settings2.NoOpAction;
import com.torrenex.agent.base.settings2.TriggerAction;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;
import java.util.List;

public class ThresholdTrigger extends Trigger {
  /**
   * Defaults: fire at 80 percent held for 10 s (toMillis(10, "s") = 10000 ms), and suppress
   * repeats for 1 minute (toMillis(1, "m") = 60000 ms).
   */
  public static final int DEFAULT_THRESHOLD = 80;
  public static final int DEFAULT_MIN_TIME = 10;
  public static final String DEFAULT_MIN_TIME_UNIT = "s";
  public static final boolean DEFAULT_USE_BELOW_TIME = false;
  
  public static final int DEFAULT_MIN_BELOW_TIME = 10;
  public static final String DEFAULT_MIN_BELOW_TIME_UNIT = "s";

  public static final int DEFAULT_INHIBIT_DUPLICATE_TIME = 1;
  public static final String DEFAULT_INHIBIT_UNIT = "m";

  private int threshold;
  private long minimumTime;
  private long minimumBelowTime;
  private long inhibitDuplicateTime;
  private List<TriggerAction> aboveActions;
  private List<TriggerAction> belowActions;
  /**
   * -1 means "not set" for these three timestamps.
   */
  private long lastFiredTime = -1;
  private long aboveStartTime = -1;
  private long belowStartTime = -1;
  private boolean active = false;
  
  public ThresholdTrigger(ConfigNode configNode) throws IOException {
    super(configNode);

    threshold = configNode.getInt("threshold", DEFAULT_THRESHOLD);
    minimumTime = TriggerManager.toMillis(configNode.getInt("minimumTime", DEFAULT_MIN_TIME),
        configNode.getString("minimumTimeUnit", DEFAULT_MIN_TIME_UNIT));
    inhibitDuplicateTime = TriggerManager.toMillis(configNode.getInt("inhibitDuplicateTime", DEFAULT_INHIBIT_DUPLICATE_TIME),
        configNode.getString("inhibitDuplicateTimeUnit", DEFAULT_INHIBIT_UNIT));

    if (getBooleanAttribute(configNode,"useBelowTime", DEFAULT_USE_BELOW_TIME)) {
      minimumBelowTime = TriggerManager.toMillis(configNode.getInt("minimumBelowTime", DEFAULT_MIN_BELOW_TIME),
          configNode.getString("minimumBelowTimeUnit", DEFAULT_MIN_BELOW_TIME_UNIT));
    } else {
      // Without a separate below time, leaving the threshold uses the same delay as entering it.
      minimumBelowTime = minimumTime;
    }
    
    // Must run after super() has built the action list.
    splitActions();
  }

  /**
   * Actions before the first waitForFinish run while the value stays above the threshold; actions
   * after it run when the value drops back. Without a waitForFinish, all actions are above actions
   * and nothing runs on the drop. The sublists are views backed by the action list, so readActions
   * must re-split.
   */
  private void splitActions() {
    int idx = findActionsSplitIndex();
    if (idx > -1) {
      aboveActions = getActions().subList(0, idx);
      belowActions = getActions().subList(idx + 1, getActions().size());
    } else {
      aboveActions = getActions();
      belowActions = null;
    }
  }

  @Override
  protected void applyEnabled(boolean enabled) {
    // nop
  }

  /**
   * A value equal to the threshold counts as above. Example: with threshold 80 and minimumTime
   * 10000, readings >= 80 at t=0 and t=10000 fire the above actions on the second call.
   */
  public void update(int percentage, long time) {
    if (percentage >= threshold) {
      // we are above the threshold now
      // so reset below time
      belowStartTime = -1;
      // Check whether we were above the threshold before. if not set this as starting point
      if (aboveStartTime == -1) {
        aboveStartTime = time;
      }
      // in case minimum time has elapsed and the
      // actions have not been fired, do it.
      if (!active && time - aboveStartTime >= minimumTime &&
          (lastFiredTime == -1 || time - lastFiredTime >= inhibitDuplicateTime)) {
        active = true;
        runActions(aboveActions);
      }
      return;
    }

    // A dip that recovers before minimumBelowTime leaves the trigger active, and the next reading
    // above the threshold clears belowStartTime.
    if (active) {
      // if we were active, do the below actions.
      if (belowStartTime == -1) {
        // set below time, if we go over the threshold a short time we will wait instead of stopping
        belowStartTime = time;
      }
      // if the below time is up, execute the below actions
      if (time - belowStartTime >= minimumBelowTime) {
        // we were above the threshold before, but not anymore, so launch the below actions
        runActions(belowActions);
        // now the above timer has to be reset
        aboveStartTime = -1;
        active = false;
        // need to store the last time, if this trigger fired
        lastFiredTime = time;
      }
    } else {
      // on each check when we were below the threshold we need to reset the above check
      aboveStartTime = -1;
    }
  }

  /**
   * Each firing gets its own daemon thread, so the check loop is not blocked and the JVM can still
   * exit. When the trigger is inactive, state still changes but no actions run.
   */
  private void runActions(final List<TriggerAction> actions) {
    if (isActive() && (actions != null) && (actions.size() > 0)) {
      new Thread("_jprofiler_threshold_executor") {
        {
          setDaemon(true);
        }
        
        @Override
        public void run() {
          TriggerManager.runAllActions(actions);
        }
      }.start();
    }
  }
  
  private int findActionsSplitIndex() {
    for (int i = 0; i < getActions().size(); i++) {
      if (getActions().get(i) instanceof NoOpAction) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Reads fields in the order writeActions writes them. minimumBelowTime is not in the stream and
   * keeps its current value. The split is redone because the action list changed.
   */
  @Override
  public void readActions(PointerUtil in) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
    super.readActions(in);
    threshold = in.readInt();
    minimumTime = in.readLong();
    inhibitDuplicateTime = in.readLong();
    splitActions();
  }

  /**
   * Order must match readActions: threshold, minimum time, then inhibit time.
   */
  @Override
  public void writeActions(ExtendedDataOutput out, int version) throws IOException {
    super.writeActions(out, version);
    out.writeInt(threshold);
    out.writeLong(minimumTime);
    out.writeLong(inhibitDuplicateTime);
  }
}
