/*
 * Provides the shared base for method interceptors: tracking switches, payload recording with
 * marker records, and helpers for building arrays of interception methods. The tracking checks
 * read static MethodTracer flags when the jprofiler flag is set, and the session's interceptor
 * recorder otherwise. recordPayload finds a marker id from the payload's marker name and falls
 * back to a caller-given id. It then initializes the payload with the session, records it, and
 * creates and commits a marker record. ReentrantPayload counts nested enter/leave pairs so that
 * only the outermost leave hands back the payload. Methods that use contextImpl need setContext to
 * have run first.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.MethodTracer;
import com.torrenex.agent.base.RecordingContext;
import com.torrenex.agent.base.RecordingContexts;
import com.torrenex.agent.base.instrumentation.hooks.api.AnnotatablePayload;
import com.torrenex.agent.base.instrumentation.hooks.api.CallInfo;
import com.torrenex.agent.base.instrumentation.hooks.api.ControlEvent;
import com.torrenex.agent.base.instrumentation.hooks.api.InterceptionHandler;
import com.torrenex.agent.base.interceptor.marker.MarkerRecord;
import com.torrenex.agent.base.interceptor.meta.EventScope;
import com.torrenex.agent.base.interceptor.payload.Payload;
import com.torrenex.agent.base.interceptor.probe.ControlObjectSupport;
import com.torrenex.agent.base.util.InterceptionMethod;
import com.torrenex.agent.base.util.PackageMapping;

import java.util.Arrays;

/**
 * Base class for method interceptors.
 */
public abstract class AbstractInterceptor extends InterceptorBase implements InterceptionHandler {

    /**
     * Default text from getUnrecordedCreationText, so open events for instances with no recorded
     * creation data carry this placeholder unless a subclass overrides it.
     */
    public static final String NO_CREATION_INFO_AVAILABLE = "<no creation info available>";

    /**
     * Shared zero-length array for calls without arguments; having no elements, it can be handed
     * out repeatedly without copying.
     */
    static protected final Object[] OBJECTS_NO_PARAMETERS = new Object[0];

    /**
     * Fixed at construction; selects whether tracking switches come from MethodTracer's static
     * flags (true) or from the interceptor recorder (false).
     */
    protected final boolean jprofiler;

    protected boolean tracking = false;

    /**
     * Array owned by the caller and shared across interceptors; isRemoteTrackingUpdatePossible
     * writes into slot possibleTrackingIndex. It is null until tracking(...) runs, so in jprofiler
     * mode that call must come first.
     */
    protected boolean[] possibleTracking;
    private int possibleTrackingIndex;

    public AbstractInterceptor(boolean jprofiler) {
        this.jprofiler = jprofiler;
    }

    /**
     * Returns this so the call can be chained after construction; possibleTrackingIndex must be a
     * valid index into possibleTracking.
     */
    public AbstractInterceptor tracking(boolean tracking, boolean[] possibleTracking, int possibleTrackingIndex) {
        this.tracking = tracking;
        this.possibleTracking = possibleTracking;
        this.possibleTrackingIndex = possibleTrackingIndex;
        return this;
    }

    /**
     * True only if the interceptor is enabled, tracking is set and the selected source reports
     * remote tracking on. Without the jprofiler flag the recorder is reached only when the first
     * two hold, and it then needs setContext to have run, because getInterceptorRecorder returns
     * null without a session.
     */
    protected boolean isRemoteTracking() {
        if (jprofiler) {
            return enabled && tracking && MethodTracer.getEnabled();
        } else {
            return enabled && tracking && getInterceptorRecorder().isRemoteTrackingEnabled();
        }
    }

    /**
     * Same shape as isRemoteTracking, except that in jprofiler mode the switch is
     * MethodTracer.getLineNumbers().
     */
    protected boolean isLocalTracking() {
        if (jprofiler) {
            return enabled && tracking && MethodTracer.getLineNumbers();
        } else {
            return enabled && tracking && getInterceptorRecorder().isLocalTrackingEnabled();
        }
    }

    /**
     * In jprofiler mode this differs from isRemoteTracking: once enabled and MethodTracer are on,
     * it marks this interceptor's slot in the shared array even when tracking is false, then
     * returns tracking. Without the flag it gives the same answer as isRemoteTracking and writes
     * nothing.
     */
    protected boolean isRemoteTrackingUpdatePossible() {
        if (jprofiler) {
            if (enabled && MethodTracer.getEnabled()) {
                possibleTracking[possibleTrackingIndex] = true;
                return tracking;
            } else {
                return false;
            }
        } else {
            return enabled && tracking && getInterceptorRecorder().isRemoteTrackingEnabled();
        }
    }

    /**
     * Prints the call to standard output. parameters must not be null because Arrays.asList would
     * throw; pass OBJECTS_NO_PARAMETERS when there are no arguments.
     */
    protected void debugEnter(String declaringClassName, String methodName, String methodSignature, Object object,
        Object[] parameters) {
        System.out.println("annotation enter with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + declaringClassName);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        System.out.println("  parameters " + Arrays.asList(parameters));
        System.out.println();
    }

    protected void debugExit(String declaringClassName, String methodName, String methodSignature, Object returnValue) {
        System.out.println("annotation exit with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + declaringClassName);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  return value " + returnValue);
        System.out.println();
    }

    protected void debugExceptionExit(String declaringClassName, String methodName, String methodSignature,
        Throwable throwable) {
        System.out.println("annotation exception exit with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + declaringClassName);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  throwable " + throwable);
        System.out.println();
    }

    /**
     * Default hooks do nothing; subclasses override only the enter, exit or exception-exit paths
     * they need.
     */
    public void interceptionEnter(CallInfo callInfo, Object object, Class declaringClass, String declaringClassName,
        String methodName, String methodSignature, Object[] parameters) {
    }

    public void interceptionExit(CallInfo callInfo, Class declaringClass, String declaringClassName, String methodName,
        String methodSignature, Object returnValue) {
    }

    public void interceptionExceptionExit(CallInfo callInfo, Class declaringClass, String declaringClassName,
        String methodName, String methodSignature, Throwable throwable) {
    }

    /**
     * Passes -1 as the class marker, so a marker record results only if the payload's own marker
     * name is registered.
     */
    protected void recordPayload(RecordingContext context, Payload payload) {
        recordPayload(context, payload, -1);
    }

    /**
     * Chooses per marker id whether a payload goes through the annotated path. The default true
     * routes every payload there, and those payloads are cast to AnnotatablePayload, so a payload
     * type without that interface needs an override that returns false.
     */
    protected boolean isAnnotatePayload(int classMarkerId) {
        return true;
    }

    /**
     * Example: a payload whose marker name is unregistered gets getMarkerId == -1, so markerId
     * becomes classMarkerId; if that is also -1, the payload is recorded but no marker record is
     * made. With a registered marker whose prefix is "db." and the name "db.select", the recorded
     * detail is "select".
     */
    protected void recordPayload(RecordingContext context, Payload payload, int classMarkerId) {
        if (payload != null) {
            boolean usedDefaultMarker = false;
            int markerId = metaData.getMarkers().getMarkerId(payload.getMarkerName());
            if (markerId == -1) {
                // no marker for the payload's name, fall back to the given one
                markerId = classMarkerId;
                usedDefaultMarker = true;
            }

            // The payload is initialized with the session before either record call or
            // createMarkerRecord sees it.
            payload.initialize(contextImpl);

            if (false | isAnnotatePayload(markerId)) {
                contextImpl.recordAnnotatedPayload(context, (AnnotatablePayload) payload);
            } else {
                contextImpl.recordPayload(context, payload);
            }

            if (markerId > -1) {
                final MarkerRecord markerRecord = (MarkerRecord) contextImpl.createMarkerRecord(context, payload, markerId, null);
                // Details are skipped for a fallback marker because its prefix need not be a
                // prefix of this payload's marker name, so the substring would cut the wrong text.
                if (contextImpl.isRecordingEnabled() && metaData.isRecordMarkerDetails() && !usedDefaultMarker) {
                    markerRecord.recordDetail(contextImpl, payload.getMarkerName().substring(metaData.getMarkers().getMarkerPrefix(markerId).length()));
                }
                // Committed only after the optional detail has been added, so the detail is part
                // of the committed record.
                contextImpl.commitMarkerRecord(markerRecord);
            }
        }
    }

    public abstract InterceptionMethod[] getInterceptionMethods();

    /**
     *
     * @return true if the payload is cleared when the outermost call leaves
     */
    protected boolean isResetPayload() {
        return true;
    }

    /**
     *
     * @return an event creator for objects without recorded creation info
     */
    public ControlObjectSupport.OpenEventCreator getOpenEventCreator() {
        // Each call builds a new creator bound to this interceptor; its events take their text
        // from getUnrecordedCreationText, so overriding that method changes these events too.
        return new ControlObjectSupport.OpenEventCreator() {

            @Override
            public ControlEvent create(Object instance, EventScope context) {
                return contextImpl.createOpenEvent(getUnrecordedCreationText(instance), context);
            }
        };
    }

    /**
     *
     * @param instance
     * @return the creation text used for instance when no creation info was recorded
     */
    public String getUnrecordedCreationText(Object instance) {
        return NO_CREATION_INFO_AVAILABLE;
    }

    /**
     * Captures a recording context once, at construction. The interceptor-based constructor needs
     * the interceptor's session to be set; the no-argument one uses RecordingContexts.current()
     * instead.
     */
    public static class ContextHolder {
        public final RecordingContext context;

        protected ContextHolder(AbstractInterceptor recorder) {
            context = recorder.contextImpl.getRecorder().getContext();
        }

        protected ContextHolder() {
            context = RecordingContexts.current();
        }
    }

    /**
     * Holds one payload per nesting of a reentrant call. Trace: enter() returns true (depth 1),
     * enter() returns false (depth 2), leave() returns null (depth 1), leave() returns the payload
     * (depth 0). A leave at depth 0 returns null and changes nothing.
     */
    public static class ReentrantPayload<T extends Payload> extends ContextHolder {
        public T payload;
        protected int depth;

        public ReentrantPayload(AbstractInterceptor recorder) {
            super(recorder);
        }

        public boolean enter() {
            return depth++ == 0;
        }

        public T leave(AbstractInterceptor recorder) {
            if (depth <= 0) {
                return null;
            }

            --depth;
            if (depth > 0) {
                return null;
            }

            final T result = payload;
            // Whether the outermost leave clears the payload depends on the recorder; when
            // isResetPayload returns false, the same payload is still present on the next
            // outermost call.
            if (recorder.isResetPayload()) {
                payload = null;
            }
            return result;
        }

        /**
         * Clears the payload whatever the depth or the recorder's reset setting; depth is left
         * unchanged.
         */
        public T take() {
            final T result = payload;
            payload = null;
            return result;
        }

        public void setPayload(T payload) {
            this.payload = payload;
        }
    }

    /**
     * Concatenates in argument order without removing duplicates; none of the arrays may be null.
     */
    public static InterceptionMethod[] combine(InterceptionMethod[] left, InterceptionMethod[] right) {
        InterceptionMethod[] result = new InterceptionMethod[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    public static InterceptionMethod[] combine(InterceptionMethod[] left, InterceptionMethod[] siblings, InterceptionMethod[] right) {
        InterceptionMethod[] result = new InterceptionMethod[left.length + siblings.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(siblings, 0, result, left.length, siblings.length);
        System.arraycopy(right, 0, result, left.length + siblings.length, right.length);
        return result;
    }

    public static InterceptionMethod[] combine(InterceptionMethod[] left, InterceptionMethod[] siblings, InterceptionMethod[] siblings2, InterceptionMethod[] right) {
        InterceptionMethod[] result = new InterceptionMethod[left.length + siblings.length + siblings2.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(siblings, 0, result, left.length, siblings.length);
        System.arraycopy(siblings2, 0, result, left.length + siblings.length, siblings2.length);
        System.arraycopy(right, 0, result, left.length + siblings.length + siblings2.length, right.length);
        return result;
    }

    /**
     * Shades each method in order, so the result has the same length and order as methods.
     */
    public static InterceptionMethod[] shaded(InterceptionMethod[] methods, String[] result_packages, PackageMapping source, PackageMapping target) {
        InterceptionMethod[] result = new InterceptionMethod[methods.length];
        for (int i = 0; i < methods.length; i++) {
            result[i] = methods[i].shade(result_packages, source, target);
        }
        return result;
    }

    /**
     * Declares no interception methods, so nothing is hooked; every other hook keeps the inherited
     * no-op behaviour.
     */
    public static class NoOpInterceptor extends AbstractInterceptor {
        public NoOpInterceptor(boolean jprofiler) {
            super(jprofiler);
        }

        @Override
        public InterceptionMethod[] getInterceptionMethods() {
            return new InterceptionMethod[0];
        }
    }
}
