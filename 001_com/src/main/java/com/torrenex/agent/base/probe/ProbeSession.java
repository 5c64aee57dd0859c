/*
 * Couples an interceptor with a recorder and routes callbacks, event creation and value lookups
 * between them. The constructor reads the interceptor's meta data, builds the recorder of the
 * given type by reflection, hands this session and the recorder to an InterceptorBase, and copies
 * the meta data options into a BaseRecorder config, which is the recorder itself when its type
 * allows. Instrumented-method callbacks go to the interceptor with this session as context. Event
 * factories build ProbeEvents that carry tracked values found through the recorder, and finish
 * hands those events back to the recorder.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.AgentServices;
import com.torrenex.agent.base.ThreadCallContext;
import com.torrenex.agent.base.ThreadLocals;
import com.torrenex.agent.base.api.probe.interceptor.CallRecord;
import com.torrenex.agent.base.api.probe.interceptor.EventHandle;
import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.api.probe.interceptor.LinkedStack;
import com.torrenex.agent.base.api.probe.interceptor.MethodInterceptor;
import com.torrenex.agent.base.interceptor.BaseConfig;
import com.torrenex.agent.base.interceptor.InterceptorBase;
import com.torrenex.agent.base.interceptor.ProbeSource;
import com.torrenex.agent.base.interceptor.ProbeStatistics;
import com.torrenex.agent.base.instrumentation.data.ProbeMetaData;
import com.torrenex.agent.base.instrumentation.data.TrackedValue;
import com.torrenex.agent.base.instrumentation.data.ValueStatistics;
import com.torrenex.agent.base.instrumentation.event.EventDescriptor;
import com.torrenex.agent.base.instrumentation.event.EventFactory;
import com.torrenex.agent.base.instrumentation.event.ProbeEvent;
import com.torrenex.agent.base.instrumentation.record.PayloadRecord;
import com.torrenex.agent.base.instrumentation.record.ProbeRecord;
import com.torrenex.agent.base.instrumentation.state.ProbeState;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Probe implementation built on top of an interceptor.
 *
 */
public class ProbeSession extends AbstractProbe implements ProbeSource {

    /** Payload index with no payload. */
    public static final int UNLIMITED_PAYLOAD = Integer.MAX_VALUE;

    /** Configuration state. */
    private ProbeState state = ProbeState.ENABLED;

    /** Forced flag given to the constructor. */
    private boolean forced;

    /** Configuration recorder; the recorder itself if it is a {@link BaseRecorder}. */
    private final BaseRecorder config;

    /** Recorder created from the recorder type. */
    private final AbstractRecorder recorder;

    /** Meta data of the interceptor. NULL if there is no interceptor. */
    private final ProbeMetaData metaData;

    /** Payload index of this probe, {@link #UNLIMITED_PAYLOAD} if no payload can be added. */
    private final int payloadIndex;

    /** Map for global data on this probe. */
    private final Map values = new HashMap();

    /** Per-thread cache of {@link #isInstanceOf(Class, String)} results by class. */
    private final ThreadLocal<Map<Class, Map<String, Boolean>>> callCache;

    /** Name returned by {@link #getClassName()}. */
    private String className;

    /**
     * Last-in, first-out stack of call records pushed by addPending and popped by takePending;
     * unlike callCache it is one instance for all threads.
     */
    private final LinkedStack<CallRecord> pending = new LinkedStack();

    /**
     * Runs the four-argument constructor, then stores the flag that isForced combines with the
     * DISABLED state.
     */
    public ProbeSession(String className, Class<? extends AbstractRecorder> recorderType,
                                   Interceptor interceptor, int payloadIndex,
                                   boolean forced) {
        this(className, recorderType, interceptor, payloadIndex);
        this.forced = forced;
    }

    public ProbeSession(String className, Class<? extends AbstractRecorder> recorderType,
                               Interceptor interceptor, int payloadIndex) {
        super(interceptor);
        // Each thread gets its own WeakHashMap keyed by class, so cached entries for a class can
        // go once the class is no longer strongly reachable; initialValue delegates to create so
        // both paths yield a fresh map.
        this.callCache = AgentServices.getInstance().createThreadLocal(new ThreadLocals.Factory() {
            public Map<Class, Map<String, Boolean>> create() {
                return new WeakHashMap();
            }

            @Override
            public Object initialValue() {
                return create();
            }
        });
        this.payloadIndex = payloadIndex;
        this.className = className;
        
        // metaData is final, so both branches assign it; setContext runs before the recorder
        // exists, so the interceptor learns its session first.
        if (interceptor != null) {
            this.metaData = (ProbeMetaData)interceptor.getMetaData();
            if (interceptor instanceof InterceptorBase) {
                ((InterceptorBase)interceptor).setContext(this);
            }
        } else {
            metaData = null;
        }
        
        try {
            // The recorder type needs a public constructor taking Interceptor, ProbeMetaData, int
            // and ProbeSession; any reflective failure, including one thrown inside that
            // constructor, is wrapped in a RuntimeException and construction fails.
            recorder = (AbstractRecorder)recorderType.getConstructor(Interceptor.class, ProbeMetaData.class, int.class, ProbeSession.class).newInstance(
                    interceptor, getMetaData(), payloadIndex, this);
            if (interceptor instanceof InterceptorBase) {
                ((InterceptorBase)interceptor).setRecorder(recorder);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        // When the recorder is itself a BaseRecorder it doubles as the config; otherwise a
        // separate BaseRecorder is built from the same arguments to hold options and per-value
        // statistics.
        if (BaseRecorder.class.isAssignableFrom(recorderType)) {
            config = (BaseRecorder)recorder;
        } else {
            config = new BaseRecorder(interceptor, getMetaData(), payloadIndex, this);
        }
        // Options come only from meta data; with no interceptor the config's options are not set
        // here.
        if (metaData != null) {
            config.setEventOption(metaData.getEventOption());
            config.setHotspotOption(metaData.getHotspotOption());
            config.setTelemetryOption(metaData.getTelemetryOption());
            config.setControlOption(metaData.getControlOption());
        }
    }
    
    /**
     * An InterceptorBase may name the callee class for a target directly; a null answer falls back
     * to the base name plus "P", the formatted payload index and "Callee", so base X with index 5
     * gives XP5Callee.
     */
    @Override
    public String calleeName(String targetClass) {
    	if (interceptor instanceof InterceptorBase) {
    		String calleeName = ((InterceptorBase)interceptor).getOverrideTargetClassName(targetClass);
    		if (calleeName != null) {
    			return calleeName;
    		}
    	}
    	return super.calleeName(targetClass);
    }

    @Override
    public String getClassName() {
        return className;
    }

    /**
     * @return the statistics of {@link #getRecorder()}.
     */
    public ProbeStatistics getStatistics() {
        return recorder.getStatistics();
    }

    public BaseRecorder getConfig() {
        return config;
    }

    public AbstractRecorder getRecorder() {
        return recorder;
    }

    /**
     * Stores a changed state and forwards the configuration to an interceptor if it is an {@link InterceptorBase}.
     * @param changedConfig the configuration that changed.
     * @param newState the new state, {@link ProbeState#UNCHANGED} keeps the current one.
     * @param contentsChanged passed on to the interceptor.
     */
    public void applyConfiguration(BaseConfig changedConfig, ProbeState newState, boolean contentsChanged) {
        // UNCHANGED keeps the stored state but is still passed to the interceptor together with
        // the changed config.
        if (newState != ProbeState.UNCHANGED) {
            state = newState;
        }
        if (interceptor instanceof InterceptorBase) {
            ((InterceptorBase)interceptor).setConfiguration(changedConfig, newState, contentsChanged);
        }
    }

    public void onEnter(Object that, Class target, String targetClass, String methodName, String signature,
                        Object[] args) throws Throwable {
        ((MethodInterceptor)interceptor).interceptionEnter(this, that, target, targetClass, methodName, signature,
                                           args);
    }

    public void onExit(Class target, String targetClass, String methodName, String signature, Object value)
            throws Throwable {
        ((MethodInterceptor)interceptor).interceptionExit(this, target, targetClass, methodName, signature, value);
    }

    public void onExceptionExit(Class target, String targetClass, String methodName, String signature, Throwable error)
            throws Throwable {
        ((MethodInterceptor)interceptor).interceptionExceptionExit(this, target, targetClass, methodName, signature,
                                                   error);
    }

    public boolean accepts(String targetClassName) {
        return true;
    }

    /**
     * @return the meta data for the interceptor.
     */
    public ProbeMetaData getMetaData() {
        return metaData;
    }

    public int getPayloadIndex() {
        return payloadIndex;
    }

    /**
     * Reports forced when the constructor flag was set or when the configured state is DISABLED.
     */
    public boolean isForced() {
        return forced || state == ProbeState.DISABLED;
    }

    /**
     * The payload index doubles as the probe index, so callee names derive from it;
     * UNLIMITED_PAYLOAD gives "P2147483647".
     */
    @Override
    public int getIndex() {
        return getPayloadIndex();
    }

    public CallRecord createRecord(String qname) {
        return createRecord(qname, null);
    }

    /**
     * Payload records need a real payload index, so a session built with UNLIMITED_PAYLOAD
     * refuses; otherwise the new record is attached to the recorder before it is returned.
     */
    public CallRecord createRecord(String qname, Object argument) {
        if (payloadIndex == UNLIMITED_PAYLOAD) {
            throw new UnsupportedOperationException(
                    "Return an InterceptorMetaData object in getMetaData to be able to add payload");
        }
        PayloadRecord record = new PayloadRecord(this, qname, argument, payloadIndex);
        recorder.attach(record);
        return record;
    }

    public void addPending(CallRecord call) {
        pending.push(call);
    }

    /**
     * Returns null rather than failing when nothing is pending.
     */
    public CallRecord takePending() {
        if (pending.isEmpty()) {
            return null;
        }
        return pending.pop();
    }

    public boolean isPendingEmpty() {
        return pending.isEmpty();
    }

    /**
     * Passes a null thread call context; the record must be a ProbeRecord or the cast in the
     * overload fails.
     */
    @Override
    public void record(CallRecord record) {
        record(null, record);
    }

    @Override
    public void record(ThreadCallContext tct, CallRecord record) {
        recorder.record(tct, (ProbeRecord) record);
    }

    /**
     * Only a non-null argument triggers a lookup, which allows weak matches, is fixed for type 1
     * and context-bound for type 2; any other type, such as 12, sets neither flag.
     */
    private ProbeEvent createEvent(ThreadCallContext tct, int eventType, Object argument) {
        ProbeEvent event = baseEvent(eventType);
        if (argument != null) {
            event.setTrackedValue(lookup(tct, argument, eventType == 1, eventType == 2));
        }
        return event;
    }

    /**
     * Without meta data a plain ProbeEvent of the type is made; with it, EventFactory builds the
     * event from the probe type's descriptor and the meta data's event kind.
     */
    private ProbeEvent baseEvent(int eventType) {
        ProbeEvent event;
        if (metaData == null) {
            event = new ProbeEvent(eventType);
        } else {
            EventDescriptor descriptor = metaData.getProbeType().getEventDescriptor();
            event = (ProbeEvent)EventFactory.create(eventType, metaData.getEventKind(), descriptor, true);
        }
        return event;
    }

    private ProbeEvent createTracedEvent(ThreadCallContext tct, int eventType, ProbeRecord record, Object argument) {
        return createEvent(tct, eventType, argument).withRecord(record);
    }

    @Override
    public EventHandle enter(ThreadCallContext tct, CallRecord call, Object argument) {
        return createTracedEvent(tct, 1, (ProbeRecord) call, argument);
    }

    @Override
    public EventHandle exit(ThreadCallContext tct, CallRecord call, Object argument) {
        return createTracedEvent(tct, 2, (ProbeRecord) call, argument);
    }

    @Override
    public EventHandle exitWithIndex(ThreadCallContext tct, CallRecord call, int index,
                                                  Object argument) {
        // Indexed exits use type 10 plus index, so index 2 gives type 12.
        return createTracedEvent(tct, 10 + index, (ProbeRecord) call, argument);
    }

    @Override
    public EventHandle enterNamed(ThreadCallContext tct, String qname, Object argument) {
        return createEvent(tct, 1, argument).withName(this, qname);
    }

    @Override
    public EventHandle enterNamed(ThreadCallContext tct, String qname, Object argument, Object[] nameArguments) {
        return enterNamed(tct, qname, argument, 0, nameArguments);
    }

    @Override
    public EventHandle enter(CallRecord call, Object argument) {
        return enter(null, call, argument);
    }

    @Override
    public EventHandle exit(CallRecord call, Object argument) {
        return exit(null, call, argument);
    }

    @Override
    public EventHandle exitWithIndex(CallRecord call, int index, Object argument) {
        return exitWithIndex(null, call, index, argument);
    }

    @Override
    public EventHandle enterNamed(String qname, Object argument) {
        return enterNamed(null, qname, argument);
    }

    /**
     * Takes the tracked value as given; createEvent gets a null argument, so no lookup runs.
     */
    public EventHandle enterWith(String qname, TrackedValue r) {
        ProbeEvent enter = createEvent(null, 1, null).withName(this, qname);
        enter.setTrackedValue(r);
        return enter;
    }

    @Override
    public EventHandle enterNamed(String qname, Object argument, Object[] nameArguments) {
        return enterNamed(null, qname, argument, nameArguments);
    }

    @Override
    public EventHandle enterNamed(String qname) {
        return createEvent(null, 1, null).withName(this, qname);
    }

    @Override
    public EventHandle enterNamed(String qname, Object argument, int nameindex,
                                               Object[] nameArguments) {
        return enterNamed(null, qname, argument, nameindex, nameArguments);
    }

    @Override
    public EventHandle enterNamed(ThreadCallContext tct, String qname, Object argument, int nameindex,
                                               Object[] nameArguments) {
        // Looks the argument up as fixed with weak matches allowed; a miss leaves the event
        // without a tracked value, and on a hit the name index and arguments are stored on the
        // tracked value, not on the event.
        ProbeEvent event = baseEvent(1);
        if (argument != null) {
            TrackedValue id = lookup(tct, argument, true, false);
            if (id != null) {
                event.setTrackedValue(id);
                id.setNameIndex(nameindex);
                id.setNameArguments(nameArguments);
            }
        }
        return event.withName(this, qname);
    }

    @Override
    public EventHandle exit(Object argument) {
        return exitValue(null, argument);
    }

    @Override
    public EventHandle exitValue(ThreadCallContext tct, Object argument) {
        // Looks the argument up as context-bound even when it is null; on a hit the event carries
        // the tracked value and its value, otherwise the event is named with null.
        ProbeEvent event = baseEvent(2);
        TrackedValue id = lookup(tct, argument, false, true);
        if (id != null) {
            event.setTrackedValue(id);
            event.withValue(this, id.getValue());
        } else {
            event.withName(this, null);
        }
        return event;
    }

    /**
     * Skips lookup entirely; id must be non-null because its value is read.
     */
    public EventHandle exitWith(TrackedValue id) {
        ProbeEvent event = baseEvent(2);
        event.setTrackedValue(id);
        event.withValue(this, id.getValue());
        return event;
    }

    @Override
    public EventHandle exitNamed(String qname, Object argument) {
        return exitNamed(null, qname, argument);
    }

    @Override
    public EventHandle exitNamedWithIndex(String qname, int index, Object argument) {
        return exitNamedWithIndex(null, qname, index, argument);
    }

    @Override
    public EventHandle exitNamed(ThreadCallContext tct, String qname, Object argument) {
        return createEvent(tct, 2, argument).withName(this, qname);
    }

    @Override
    public EventHandle exitNamedWithIndex(ThreadCallContext tct, String qname, int index, Object argument) {
        return createEvent(tct, 10 + index, argument).withName(this, qname);
    }

    /**
     * The lookup sets neither flag and disallows weak matches; a miss is ignored.
     */
    @Override
    public void markCompleted(ThreadCallContext tct, Object argument) {
        TrackedValue f = lookup(tct, argument, false, false, false);
        if (f != null) {
            f.mark(3);
        }
    }

    @Override
    public void mark(Object argument, int index) {
        mark(null, argument, index, false);
    }

    @Override
    public void mark(ThreadCallContext tct, Object argument, int index) {
        mark(tct, argument, index, false);
    }

    /**
     * The index is shifted by 10 before marking, so index 0 marks 10; the name flag becomes the
     * lookup's allowWeak argument.
     */
    @Override
    public void mark(ThreadCallContext tct, Object argument, int index, boolean name) {
        TrackedValue f = lookup(tct, argument, false, false, name);
        if (f != null) {
            f.mark(index + 10);
        }
    }

    @Override
    public String describe(Object argument) {
        return describe(null, argument);
    }

    /**
     * Yields the string form of the tracked value's value, or null when the argument is null,
     * nothing is found or the value is null.
     */
    @Override
    public String describe(ThreadCallContext tct, Object argument) {
        if (argument != null) {
            TrackedValue event = lookup(tct, argument, false, false, false);
            if (event != null && event.getValue() != null) {
                Object context = event.getValue();
                return context != null ? context.toString() : null;
            }
        }
        return null;
    }

    @Override
    public Object value(Object argument, int signatureOffset, boolean name) {
        return value(null, argument, signatureOffset, name);
    }

    /**
     * Marks with signatureOffset plus 10, or with 3 for a negative offset, then returns the value;
     * offset -1 marks 3 and offset 0 marks 10.
     */
    @Override
    public Object value(ThreadCallContext tct, Object argument, int signatureOffset, boolean name) {
        if (argument != null) {
            TrackedValue event = lookup(tct, argument, false, false, name);
            if (event != null) {
                event.mark(signatureOffset > -1 ? signatureOffset + 10 : 3);
                return event.getValue();
            }
        }
        return null;
    }

    /**
     * Uses a recursion count of 1.
     */
    public void finish(EventHandle event) {
        finish(event, 1);
    }

    public void finish(EventHandle event, int recursion) {
        recorder.finish((ProbeEvent)event, recursion);
    }

    /**
     * Two-level cache per thread, from class to a map of interface name to result; a miss computes
     * isInstanceOfName once and stores it, so later checks of the same pair on that thread skip
     * the hierarchy walk.
     */
    public boolean isInstanceOf(Class call, String interfaceName) {
        Map classCallCache = callCache.get();
        Map superCache = (Map)classCallCache.get(call);
        if (superCache == null) {
            superCache = new HashMap();
            classCallCache.put(call, superCache);
        }
        Boolean result = (Boolean)superCache.get(interfaceName);
        if (result == null) {
            result = isInstanceOfName(call, interfaceName);
            superCache.put(interfaceName, result);
        }
        return result.booleanValue();
    }

    /**
     * Compares pairwise: rootInterfaceName against rootTarget and methodName against
     * currentTarget; both must match.
     */
    public boolean sameCall(String rootInterfaceName, String methodName,
                            String rootTarget, String currentTarget) {
        return rootInterfaceName.equals(rootTarget) && methodName.equals(currentTarget);
    }

    @Override
    public boolean isDisabled() {
        return recorder.isDisabled();
    }

    /**
     * Searches each direct interface and its super-interfaces recursively, then repeats on the
     * superclass chain, returning TRUE on the first interface whose name matches. Superclasses are
     * searched only for their interfaces and are not compared by name; for an interface,
     * getSuperclass is null, so the search ends after its super-interfaces.
     */
    public static Boolean isInstanceOfName(Class c, String interfaceName) {
        Class[] i = c.getInterfaces();
        for (int k = 0; k < i.length; k++) {
            if (i[k].getName().equals(interfaceName) || isInstanceOfName(i[k], interfaceName)) {
                return Boolean.TRUE;
            }
        }
        Class sc = c.getSuperclass();
        if (sc == null) {
            return Boolean.FALSE;
        }
        return isInstanceOfName(sc, interfaceName);
    }

    @Override
    public Map getValues() {
        return values;
    }

    @Override
    public TrackedValue lookup(Object argument, Object signature,
                                               boolean fixed, boolean context) {
        return recorder.lookup(argument, signature, fixed, context);
    }

    @Override
    public void removeValue(Object argument) {
        recorder.removeValue(argument);
    }

    @Override
    public void enterRecord(ThreadCallContext tct, ProbeRecord record) {
        recorder.enter(tct, record);
    }

    @Override
    public boolean isRecordingEnabled() {
        return recorder.isRecordingEnabled();
    }

    @Override
    public boolean isSampling() {
        return recorder.isSampling();
    }

    /**
     * This public form always allows weak matches; the private overload lets callers choose.
     */
    public TrackedValue lookup(ThreadCallContext tct, Object argument, boolean fixed,
                                               boolean context) {
        return lookup(tct, argument, fixed, context, true);
    }

    /**
     * Looks up with no context, neither flag and no weak matches.
     */
    @Override
    public TrackedValue lookup(Object argument) {
        return lookup(null, argument, false, false, false);
    }

    private TrackedValue lookup(ThreadCallContext tct, Object argument, boolean fixed, boolean context,
                                                boolean allowWeak) {
        return recorder.lookup(tct, argument, fixed, context, allowWeak);
    }

    /**
     * Statistics, forgetting and method flushing go to the config while lookups and recording go
     * to the recorder; both are one object when the recorder type is a BaseRecorder.
     */
    @Override
    public ValueStatistics statisticsFor(Object argument) {
        return config.statisticsFor(argument);
    }


    @Override
    public ProbeState getState() {
        return state;
    }

    @Override
    public void forget(Object argument) {
        config.forget(argument);
    }

    /**
     * Hands the record to the recorder's submit step.
     */
    @Override
    public void submitRecord(ProbeRecord record) {
        recorder.submit(record);
    }

    @Override
    public void flushMethods() {
        config.flushMethods();
    }

}
