package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.core.ExceptionHook;
import com.torrenex.agent.core.settings.probe.model.Instrumentation;
import com.torrenex.agent.core.settings.probe.model.ProbeDescriptor;
import com.torrenex.agent.core.probe.AbstractTracer;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.core.probe.ProbeSupport;
import com.torrenex.agent.core.probe.event.ProbeFrame;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe.recording.AgentHandle;
import com.torrenex.agent.core.probe.data.ProbeSettings;
import com.torrenex.agent.core.probe.state.ProbeMode;

public class ExceptionProbe extends AbstractTracer {

    /**
     * These values are indices into the event types array in buildSettings and the ids used by the
     * telemetries. Their order must stay in line with both.
     */
    private static final int CHECKED = 0;
    private static final int RUNTIME = 1;
    private static final int ERROR = 2;

    public Instrumentation[] getRecordTypes() {
    	return new Instrumentation[0];
    }
    
    @Override
    public ProbeDescriptor buildSettings() {
        ProbeSettings result = (ProbeSettings)ProbeDescriptor.create("Exceptions").setEvents(true).setHotspots(true).setTelemetries(true);
        result.setHotspotView(true);
        result.setEventTypes(new String[] {
            "Checked", "Runtime","Error"
        });
        result.addTelemetryGroup("Exception Count", true);
        
        result.addTelemetry("Checked Exceptions", new int[] { 0 }, "tc", true);
        result.addTelemetry("Runtime Exceptions", new int[] { 1 }, "tr", true);
        result.addTelemetry("Errors", new int[] { 2 }, "te", true);
        return result;
    }
    
    public void recordException(Throwable e) {
        ExceptionEntry ee = new ExceptionEntry(recorder, e.getClass().getName());
        ProbeSupport.attach(recorder, ee);
        recorder.record((BaseEntry)ee.resolve());
        ProbeFrame result = (ProbeFrame)recorder.createFrame(ee, exceptionKind(e), null);
        // A detail is added only in detailed mode. A null from formatChain means the frame is
        // recorded without one.
        if (detailed) {
            String msg = formatChain(e);
            if (msg != null) {
                result.addDetail(recorder, msg);
            }
        }
        recorder.record(result);
    }
    
    /**
     * Example: an IOException caused by a SocketException gives "java.io.IOException: x, caused
     * by: java.net.SocketException: y". The length is checked before each append, so the result
     * can exceed 10000 by one cause string. A cyclic cause chain also stops at that cap. Any
     * Throwable thrown by a toString call yields null.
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
    public void applyConfig(boolean p_isEnabled, boolean p_isDetailed,
            boolean p_focusActive) {
        super.applyConfig(p_isEnabled, p_isDetailed, p_focusActive);
        if (active) {
            setProbeEnabled(p_isEnabled);
        }
    }
    
    @Override
    public void applyState(ProbeState probeState, ProbeMode probeMode, boolean reconnect) {
        super.applyState(probeState, probeMode, reconnect);
        // The cast requires the state to be a FilterState. The filtered flag is applied in every
        // mode, before the hook is switched on or off.
        ExceptionHook.setRecordFiltered(((FilterState)probeState).isRecordFiltered());
        if (probeMode == ProbeMode.DISABLED) {
            setProbeEnabled(false);
        } else {
            if (probeMode == ProbeMode.ENABLED && enabled) {
                setProbeEnabled(true);
            }
        }
    }
    
    private static void setProbeEnabled(boolean enabled) {
        // Failures are printed and swallowed so that config and state changes still complete.
        try {
        	ExceptionHook.setEnabled(enabled);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public String getClassName(String p_className) {
        // The argument is ignored; the hook class name is always returned.
        return ExceptionHook.class.getName();
    }

    private static class ExceptionEntry extends BaseEntry {

        public ExceptionEntry(AgentHandle recorder, String name) {
            super(recorder, name);
        }

        @Override
        public int getPriority() {
            return -19;
        }
    }

}
