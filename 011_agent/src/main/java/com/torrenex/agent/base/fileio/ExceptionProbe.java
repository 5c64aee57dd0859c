/*
 * Records each thrown Throwable as a node named after its class and as an event classified as
 * checked, runtime or error. The event can carry a description of the throwable and its cause
 * chain. The classification index selects one of three keys and counters declared in getMetaData,
 * so their order must stay in step with the index constants. Recording and configuration changes
 * are forwarded to the agent's exception-recording switch, and failures there are printed and
 * swallowed.
 */
package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.ErrorReporter;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.jdbcpool.FilterState;

/**
 * This probe detects exceptions and errors being thrown.
 */
public class ExceptionProbe extends AbstractProbe {
    /**
     * These are positions in the addKeys list and also the values classifyException returns: 0, 1
     * and 2 line up with Checked, Runtime and Error.
     */
    private static final int CHECKED_INDEX = 0;
    private static final int RUNTIME_INDEX = 1;
    private static final int ERROR_INDEX = 2;

    public static final String EXCEPTION_COUNT_LABEL = "Exception Count";
    public static final String CHECKED_EXCEPTIONS_LABEL = "Checked Exceptions";
    public static final String RUNTIME_EXCEPTIONS_LABEL = "Runtime Exceptions";
    public static final String CHECKED_LABEL = "Checked";
    public static final String RUNTIME_LABEL = "Runtime";

    public ExceptionProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[] {
        };
    }

    @Override
    public ProbeDescriptor getMetaData() {
        ProbeDescriptor metaData = ProbeDescriptor.create("Exceptions").setHotspot(true).setCached(true).setLegacy(true);

        metaData.setMonotonic(true);
        metaData.addKeys(new String[]{CHECKED_LABEL, RUNTIME_LABEL, "Error"});
        metaData.addBooleanDescriptor(EXCEPTION_COUNT_LABEL, true, false);
        metaData.addIndexedCounter(CHECKED_EXCEPTIONS_LABEL, new int[]{CHECKED_INDEX}, "tc", true);
        metaData.addIndexedCounter(RUNTIME_EXCEPTIONS_LABEL, new int[]{RUNTIME_INDEX}, "tr", true);
        metaData.addIndexedCounter("Errors", new int[]{ERROR_INDEX}, "te", true);
        
        return metaData;
    }

    /**
     * This function records an exception being thrown.
     * 
     * @param thrown
     *            the throwable that has been thrown
     */
    public void recordException(Throwable thrown) {
        ExceptionEntry related = new ExceptionEntry(contextImpl, thrown.getClass()
                .getName()) ;
        ThreadContext context = ThreadContext.currentContext();
        context.fillPayloadIndexed(related, 512);
        contextImpl.recordNode(context, related.reset());
        // The kind is the classification index. For example, an IllegalStateException yields
        // RUNTIME_INDEX 1 and an IOException yields CHECKED_INDEX 0.
        RecordEvent event = contextImpl.recordNodeWithKind(related, classifyException(thrown), null);
        // The description is only built while event recording is on, because walking the cause
        // chain calls toString on every cause.
        if (eventRecording) {
            String description = describeException(thrown);
            if (description != null) {
                event.withDescriptorString(contextImpl, description);
            }
        }
        contextImpl.record(context, event);
    }

    private String describeException(Throwable thrown) {
        try {
            // toString on an application throwable may itself throw; the catch below turns any
            // such failure into null, so no description is attached.
            String string = thrown.toString();
            if (thrown.getCause() == null) {
                return string;
            }
            // For an IOException("read failed") caused by IllegalStateException("closed"), the
            // result is "java.io.IOException: read failed, caused by:
            // java.lang.IllegalStateException: closed".
            StringBuilder builder = new StringBuilder(string);
            Throwable cause = thrown.getCause();
            // The length check runs before each append, so the text can pass 10000 characters by
            // one cause. Because each append adds at least the separator, the cap also ends a
            // cause chain that loops back on itself.
            while (cause != null && builder.length() < 10000) {
                builder.append(", caused by: ").append(cause);
                cause = cause.getCause();
            }
            return builder.toString();
        } catch (Throwable ignored) {
        }
        return null;
    }

    private int classifyException(Throwable thrown) {
        // RuntimeException counts as runtime and Error as error. Every other Throwable counts as
        // checked, including direct Throwable subclasses.
        if (thrown instanceof RuntimeException) {
            return RUNTIME_INDEX;
        } else if (thrown instanceof Error) {
            return ERROR_INDEX;
        }
        return CHECKED_INDEX;
    }

    private static class ExceptionEntry extends MetricsNode {

        public ExceptionEntry(ProbeContext context, String name) {
            super(context, name);
        }

        @Override
        public int getTypeCode() {
            return -19;
        }
    }

    @Override
    public void setRecording(boolean recording, boolean force, boolean updateDisplay) {
        super.setRecording(recording, force, updateDisplay);
        // The agent switch is only touched while the probe is enabled.
        if (enabled) {
            applyExceptionRecording(recording);
        }
    }
    
    @Override
    public void setConfiguration(ClassNames config, ProbeState from, boolean ignoreCase) {
        super.setConfiguration(config, from, ignoreCase);
        // The agent config is updated before the recording flag changes.
        if (config instanceof FilterState) {
            Agent.updateExceptionConfig(((FilterState) config).isRecordFiltered());
        }
        // DISABLED turns agent recording off, and ENABLED turns it on only if this probe is
        // recording; other states leave it unchanged.
        if (from == ProbeState.DISABLED) {
            applyExceptionRecording(false);
        } else if (from == ProbeState.ENABLED && recording) {
            applyExceptionRecording(true);        
        }
    }
    
    /**
     * Failures from the agent call are printed and swallowed, so a configuration or recording
     * change still completes.
     */
    private static void applyExceptionRecording(boolean recordExceptions) {
        try {
            Agent.setExceptionRecording(recordExceptions);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public String getOverrideTargetClassName(String thrownClassName) {
        return ErrorReporter.class.getName();
    }

}
