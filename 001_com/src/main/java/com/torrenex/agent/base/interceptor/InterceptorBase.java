/*
 * Holds the state shared by every interceptor: the probe session, probe metadata, an enabled
 * switch and three recording flags, plus display labels and colour constants. setConfiguration
 * updates the enabled switch and setContext binds the session. Access to the recorder goes through
 * getInterceptorRecorder, which returns null while no session is set. The remaining module methods
 * are defaults that do nothing or return null, for subclasses to override.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.instrumentation.hooks.api.InterceptorModule;
import com.torrenex.agent.base.instrumentation.hooks.api.ModuleMetaData;
import com.torrenex.agent.base.interceptor.executor.InterceptorRecorder;
import com.torrenex.agent.base.interceptor.meta.ProbeInfo;
import com.torrenex.agent.base.interceptor.meta.ProbeMetaData;
import com.torrenex.agent.base.probe.AbstractRecorder;
import com.torrenex.agent.base.interceptor.probe.ControlObjectSupport;
import com.torrenex.agent.base.probe.ProbeSession;
import com.torrenex.agent.base.interceptor.state.ProbeState;
import com.torrenex.agent.base.io.MessageInput;
import com.torrenex.agent.base.util.data.codec.ClassTable;
import com.torrenex.agent.base.util.data.codec.Sink;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class InterceptorBase implements InterceptorModule, ProbeModule {
    /**
     * Display labels for probe views, shared by subclasses.
     */
    public static final String MSG_QUERIES = "Queries";
    public static final String MSG_QUERY = "Query";
    public static final String MSG_ERRORS = "Errors";
    public static final String MSG_ERROR = "Error";
    public static final String MSG_INVOCATION_COUNT = "Invocation Count";
    public static final String MSG_WRITE_OPERATIONS = "Write Operations";
    public static final String MSG_READ_OPERATIONS = "Read Operations";
    public static final String MSG_WRITE_THROUGHPUT = "Write Throughput";
    public static final String MSG_READ_THROUGHPUT = "Read Throughput";
    public static final String MSG_EVENTS = "Events";
    public static final String MSG_EVENT = "Event";
    public static final String MSG_AVERAGE_DURATION = "Average Duration";
    public static final String MSG_RECORDED_OPEN_CONTROL_OBJECTS = "Recorded Open Control Objects";
    public static final String MSG_EXECUTED_OPERATIONS = "Executed Operations";
    public static final String MSG_AVERAGE_OPERATION_EXECUTION_TIME = "Average Operation Execution Time";
    public static final String MSG_READ = "Read";
    public static final String MSG_WRITE = "Write";
    public static final String MSG_EXCEPTION = "Exception";

    protected static final int COLOR_GREEN = -16727040;
    protected static final int COLOR_BLUE = -16776996;
    protected static final int COLOR_GREEN_VARIANT = -3604636;
    protected static final int COLOR_BLUE_VARIANT = -10172161;

    /**
     * Null until setContext runs; getInterceptorRecorder and handleThrowable allow for that, but
     * subclass code that reads this field directly does not.
     */
    protected ProbeSession contextImpl;

    /**
     * Set once, in the constructor, from getMetaData(); null when that method returns null or
     * throws.
     */
    protected ProbeMetaData metaData;

    protected boolean recording;
    protected boolean eventRecording;
    protected boolean specialRecording;

    /**
     * Starts true and changes only through setConfiguration; the tracking checks in
     * AbstractInterceptor require it.
     */
    protected boolean enabled = true;

    /**
     * getMetaData runs from this constructor, before subclass field initializers, so an override
     * must not rely on subclass instance fields. Any throwable, including a ClassCastException for
     * a result that is not ProbeMetaData, leaves metaData null.
     */
    protected InterceptorBase() {
        try {
            metaData = (ProbeMetaData) getMetaData();
        } catch (Throwable e) {
            // ignored, metaData stays null
        }
    }

    public ModuleMetaData getMetaData() {
        return null;
    }

    /**
     * Only ENABLED and DISABLED change the switch; any other state leaves it as it was. config and
     * recording are not used here.
     */
    public void setConfiguration(BaseConfig config, ProbeState probeState, boolean recording) {
        if (probeState == ProbeState.ENABLED) {
            enabled = true;
        } else if (probeState == ProbeState.DISABLED) {
            enabled = false;
        }
    }

    public void setContext(ProbeSession contextImpl) {
        this.contextImpl = contextImpl;
    }

    /**
     * Forwards the throwable to the recorder, which may rethrow it; with no session set, the
     * throwable is dropped.
     */
    public void handleThrowable(Throwable throwable) throws Throwable {
        InterceptorRecorder interceptorRecorder = getInterceptorRecorder();
        if (interceptorRecorder != null) {
            interceptorRecorder.handleThrowable(throwable);
        }
    }

    protected InterceptorRecorder getInterceptorRecorder() {
        return contextImpl == null ? null : contextImpl.getRecorder();
    }

    /**
     * Stores the three flags as given; their combination is not checked.
     */
    public void setRecording(boolean recording, boolean eventRecording, boolean specialRecording) {
        this.recording = recording;
        this.eventRecording = eventRecording;
        this.specialRecording = specialRecording;
    }

    public void expungeStaleEntries() {
    }

    public void setRecorder(AbstractRecorder recorder) {
    }

    /**
     * Returning null means this module has no special data to load.
     */
    public SpecialDataHandler loadSpecial(MessageInput in, ClassTable classMap, RecorderData recorderData, int version) throws IOException {
        return null;
    }

    public void writeSpecialData(byte[] controlObjectId, ControlObjectSupport.Sender sender, ProbeMetaData metaData, DataOutputStream out, Sink<SpecialEntry> optional, long now) throws IOException {
    }

    public String getOverrideTargetClassName(String className) {
        return null;
    }

    /**
     * Boolean.getBoolean is true only when the system property's value equals "true", ignoring
     * case; an unset property gives false.
     */
    public static boolean isDebugUserScripts() {
        return Boolean.getBoolean("jprofiler.debugScripts");
    }

    /**
     * Pairs reading and writing of a module's special data, so both sides must use the same field
     * order.
     */
    public interface SpecialDataHandler {
        void loadSpecialData(MessageInput in, ClassTable classMap, RecorderData recorderData, int version) throws IOException;

        void writeSpecialPayload(DataOutputStream out, byte[] controlObjectId, ControlObjectSupport.Sender sender, ProbeInfo metaData, Sink<SpecialEntry> optional, long now) throws IOException;
    }
}
