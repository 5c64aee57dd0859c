package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.ThreadCallContext;
import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.interceptor.ProbeStatistics;
import com.torrenex.agent.base.instrumentation.data.InterceptedMethod;
import com.torrenex.agent.base.instrumentation.data.ProbeMetaData;
import com.torrenex.agent.base.instrumentation.data.TrackedValue;
import com.torrenex.agent.base.instrumentation.event.ProbeEvent;
import com.torrenex.agent.base.instrumentation.record.ProbeRecord;
import com.torrenex.agent.base.instrumentation.recorder.Recorder;
import com.torrenex.agent.base.util.common.value.ValueHolder;

/**
 * Base class for recorders of interceptor data.
 * 
 */
public abstract class AbstractRecorder implements Recorder {

    /** Meta data object of the interceptor. */
    protected ProbeMetaData metaData;

    /** Delegate interceptor. */
    protected Interceptor interceptor;

    /** Intercepted methods from the meta data, set only if there are any. */
    protected ValueHolder<InterceptedMethod[]> methods;

    /** Backlink to the owner object. */
    protected ProbeSession owner;

    /**
     * Subclasses need a public (Interceptor, ProbeMetaData, int, ProbeSession) constructor,
     * because ProbeSession creates them by reflection with the payload index.
     */
    protected AbstractRecorder(Interceptor interceptor, ProbeMetaData metaData,
                               ProbeSession owner) {
        this.interceptor = interceptor;
        this.metaData = metaData;
        this.owner = owner;
        // methods stays null when there is no meta data, no method list or an empty one, so
        // subclasses must check it.
        if (metaData != null && metaData.getMethods() != null &&
                metaData.getMethods().count() > 0) {
            methods = metaData.getMethods();
        }
    }

    /**
     * Record a single event.
     * @param tct the thread call context
     * @param event the event to record
     */
    public abstract void record(ThreadCallContext tct, ProbeRecord event);
    
    /**
     * Record an enter event.
     * @param tct the thread call context
     * @param event the event to record
     */
    public abstract void enter(ThreadCallContext tct, ProbeRecord event);

    /**
     * Finish an event so it can be recorded.
     * @param event the event that is finished.
     * @param recursion the recursion count.
     */
    public abstract void finish(ProbeEvent event, int recursion);

    public abstract void removeValue(Object object);

    /**
     * ProbeSession passes allowWeak false for lookup(Object), mark, markCompleted, describe and
     * value with a false name.
     */
    public abstract TrackedValue lookup(ThreadCallContext tct, Object any, boolean fixed,
                                                        boolean context,
                                                        boolean allowWeak);

    public abstract TrackedValue lookup(Object any, Object signature, boolean fixed,
                                                        boolean context);

    public abstract boolean isDisabled();

    public abstract boolean isRecordingEnabled();

    public abstract boolean isSampling();

    public abstract ProbeStatistics getStatistics();
    
    public abstract Object resolve(Object value);
    
    public abstract void prepare(ProbeRecord event);
     
    /**
     * ProbeSession calls this on every payload record it creates, before returning the record.
     */
    public abstract void attach(ProbeRecord event);
     
    public abstract void detach(ProbeRecord event);
    
    public abstract void complete(ProbeRecord event);
    
    public abstract void submit(ProbeRecord event);
    
}
