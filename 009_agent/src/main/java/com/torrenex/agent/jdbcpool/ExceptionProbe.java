/*
 * Records each reported Throwable as a call-tree node named after its class, with a kind of
 * checked, runtime or error that selects one of three counters. While event recording is on, it
 * attaches the exception and its cause chain as a descriptor string. Configuration passes
 * FilterState's recordFiltered flag to the agent and turns exception recording on or off in the
 * same way as the class-load probe.
 */
package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.ErrorReporter;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.core.probe.ProbeState;

public class ExceptionProbe extends AbstractProbe {

    /**
     * These values equal the positions of "Checked", "Runtime" and "Error" in the keys and the
     * indices of the three counters in getMetaData.
     */
    private static final int CHECKED = 0;
    private static final int RUNTIME = 1;
    private static final int ERROR = 2;

    public ExceptionProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
    	return new InterceptionDefinition[0];
    }
    
    @Override
    public ProbeDescriptor getMetaData() {
        ProbeDescriptor result = ProbeDescriptor.create("Exceptions").setHotspot(true).setCached(true).setLegacy(true);
        result.setMonotonic(true);
        result.addKeys(new String[] {
            "Checked", "Runtime","Error"
        });
        result.addBooleanDescriptor("Exception Count", true, false);
        
        result.addIndexedCounter("Checked Exceptions", new int[] { 0 }, "tc", true);
        result.addIndexedCounter("Runtime Exceptions", new int[] { 1 }, "tr", true);
        result.addIndexedCounter("Errors", new int[] { 2 }, "te", true);
        return result;
    }
    
    /**
     * Unlike the class-load probe, this does not check whether the context is active. The node is
     * recorded first, then an event for the same entry with the kind, and that event is recorded
     * only after its optional message has been attached.
     */
    public void recordException(Throwable e) {
        ExceptionEntry ee = new ExceptionEntry(contextImpl, e.getClass().getName());
        ProbeBackend context = ProviderRegistry.getCurrent();
        ProbeRegistry.exitSite(contextImpl, ee);
        contextImpl.recordNode(context, ee.reset());
        RecordEvent result = contextImpl.recordNodeWithKind(context, ee, exceptionKind(e), null);
        if (eventRecording) {
            String msg = formatChain(e);
            // A null message means formatting failed, so the event is recorded without a
            // descriptor.
            if (msg != null) {
                result.withDescriptorString(contextImpl, msg);
            }
        }
        contextImpl.record(context, result);
    }
    
    /**
     * Example: an IOException with message "x" caused by a NullPointerException gives
     * "java.io.IOException: x, caused by: java.lang.NullPointerException". The 10000-character
     * check runs before each append, so the result can exceed that length by one cause, and the
     * check also ends cyclic cause chains. Returns null if any toString call throws.
     */
    private String formatChain(Throwable p_e) {
        try {
            String message = p_e.toString();
            if (p_e.getCause() == null) {
                return message;
            }
            StringBuilder buffer = new StringBuilder(message);
            Throwable cause = p_e.getCause();
            while ((cause != null) && (buffer.length() < 10000)) {
                buffer.append(", caused by: ").append(cause.toString());
                cause = cause.getCause();
            }
            return buffer.toString();
        }
        catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * RuntimeException is tested first; any Throwable that is neither a RuntimeException nor an
     * Error, including direct Throwable subclasses, counts as CHECKED.
     */
    private int exceptionKind(Throwable e) {
        if (e instanceof RuntimeException) {
            return RUNTIME;
        }
        else if (e instanceof Error) {
            return ERROR;
        }
        else {
            return CHECKED;
        }
    }

    @Override
    public void setRecording(boolean p_isEnabled, boolean p_isDetailed,
            boolean p_focusActive) {
        super.setRecording(p_isEnabled, p_isDetailed, p_focusActive);
        if (enabled) {
            setProbeEnabled(p_isEnabled);
        }
    }
    
    @Override
    public void setConfiguration(ClassNames probeState, ProbeState probeMode, boolean reconnect) {
        super.setConfiguration(probeState, probeMode, reconnect);
        // probeState must be a FilterState, or the cast throws before the recording flag is
        // updated.
        Agent.updateExceptionConfig(((FilterState)probeState).isRecordFiltered());
        if (probeMode == ProbeState.DISABLED) {
            setProbeEnabled(false);
        } else {
            if (probeMode == ProbeState.ENABLED && recording) {
                setProbeEnabled(true);
            }
        }
    }
    
    /**
     * Failures are printed and swallowed, so configuration and recording changes never throw from
     * here.
     */
    private static void setProbeEnabled(boolean enabled) {
        try {
        	Agent.setExceptionRecording(enabled);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public String getOverrideTargetClassName(String p_className) {
        // The argument is ignored; the target is always ErrorReporter.
        return ErrorReporter.class.getName();
    }

    private static class ExceptionEntry extends MetricsNode {

        public ExceptionEntry(ProbeContext recorder, String name) {
            super(recorder, name);
        }

        @Override
        public int getTypeCode() {
            return -19;
        }
    }

}
