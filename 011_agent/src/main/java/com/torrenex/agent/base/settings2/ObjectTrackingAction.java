/*
 * Builds one ProbeOptions object from the config node at construction time and passes that same
 * object to AgentController.triggerHeapDump on every run. The deferred path calls the two-argument
 * form with true, while execute uses the one-argument form and ignores its sync flag. Each config
 * key feeds exactly one setter, listed line by line in the constructor, with the defaults from the
 * constants above.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.actions.Callback;
import com.torrenex.agent.base.AgentController;
import com.torrenex.agent.base.probe.ProbeOptions;
import com.torrenex.agent.xml.ConfigNode;

/**
 * Sets the object options and forwards to AgentController.triggerHeapDump.
 */
public class ObjectTrackingAction extends TriggerAction implements Callback {

    public final static boolean DEFAULT_FULL_GC = true;
    public final static boolean DEFAULT_ONLY_RECORDED_OBJECTS = false;
    public final static boolean DEFAULT_CALCULATE_RETAINED_SIZES = true;
    public final static boolean DEFAULT_RETAIN_SOFT_REFERENCES = true;
    public final static boolean DEFAULT_RETAIN_WEAK_REFERENCES = false;
    public final static boolean DEFAULT_RETAIN_PHANTOM_REFERENCES = false;
    public final static boolean DEFAULT_RETAIN_FINALIZER_REFERENCES = false;
    public final static String PRIMITIVE_DATA_DEFAULT = "default";
    public final static String PRIMITIVE_DATA_TRUE = "true";
    public final static String PRIMITIVE_DATA_FALSE = "false";

    /**
     * Created once and reused for every execution, so the options fixed in the constructor apply
     * to each dump.
     */
    private ProbeOptions options = new ProbeOptions();

    /**
     * Creates the action. Reads the config data from the action node.
     *
     * @param node the config node with the action config data.
     */
    public ObjectTrackingAction(ConfigNode node) {
        options.setRecordArgs(node.getBoolean("fullGc", DEFAULT_FULL_GC));
        options.setSampleAll(node.getBoolean("onlyRecordedObjects", DEFAULT_ONLY_RECORDED_OBJECTS));

        // fall back to recordPrimitiveData if primitiveData is not set
        String primitiveData = node.getString("primitiveData");
        // primitiveData takes precedence; only when it is absent does the boolean
        // recordPrimitiveData decide, mapping false to "false" and true or missing to "default".
        if (primitiveData == null) {
            if (!node.getBoolean("recordPrimitiveData", true)) {
                primitiveData = PRIMITIVE_DATA_FALSE;
            } else {
                primitiveData = PRIMITIVE_DATA_DEFAULT;
            }
        }
        // Only "true" and "false" set the flag; "default" or any other string leaves the
        // ProbeOptions value untouched. Example: recordPrimitiveData=false with no primitiveData
        // gives "false", so setRecordStackTrace(false) is called.
        if (primitiveData.equals(PRIMITIVE_DATA_FALSE)) {
            options.setRecordStackTrace(false);
        } else if (primitiveData.equals(PRIMITIVE_DATA_TRUE)) {
            options.setRecordStackTrace(true);
        }

        options.setRecordReturn(node.getBoolean("calculateRetainedSizes", DEFAULT_CALCULATE_RETAINED_SIZES));
        options.setEnabled(node.getBoolean("retainSoftReferences", DEFAULT_RETAIN_SOFT_REFERENCES));
        options.setVerbose(node.getBoolean("retainWeakReferences", DEFAULT_RETAIN_WEAK_REFERENCES));
        options.setAsync(node.getBoolean("retainPhantomReferences", DEFAULT_RETAIN_PHANTOM_REFERENCES));
        options.setIncludeSql(node.getBoolean("retainFinalizerReferences", DEFAULT_RETAIN_FINALIZER_REFERENCES));
    }

    @Override
    public void execute(boolean sync) {
        AgentController.triggerHeapDump(options);
    }

    @Override
    public void executeDeferred() {
        AgentController.triggerHeapDump(options, true);
    }

}
