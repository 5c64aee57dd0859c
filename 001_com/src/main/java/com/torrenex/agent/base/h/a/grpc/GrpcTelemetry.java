/*
 * Collects gRPC client and server call metrics, call events and remote-tracking data for the
 * agent, using interception points on gRPC internals declared in getInterceptionMethods. Call
 * starts create a CallPayload that is written into the current thread context and attached to a
 * gRPC object through a GrpcCallAccessor; when the matching close is intercepted, finishCall takes
 * the payload back and recordCallMetrics adds it to shared atomic counters and, when enabled, to
 * events. fillTelemetryData drains those counters on each read into a six-slot array laid out like
 * the descriptors in getMetaData. Per-thread state (current span and pending remote tracking id)
 * lives in a ThreadLocal, so the start and wrap steps that share it must run on the same thread.
 */
package com.torrenex.agent.base.h.a.grpc;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.RuntimeSupport;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.core.probe.ProbeState;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/** gRPC monitoring probe. */
public class GrpcTelemetry extends AbstractProbe implements TelemetryFiller {
    /** Metadata key. */
    public static final String GRPC_HEADER_NAME = "x-ejt-grpc";

    /** Call type. */
    private static final int CLIENT_CALL_TYPE = 0;

    /** Call type. */
    private static final int SERVER_CALL_TYPE = 1;

    /** Error type. */
    private static final int CLIENT_ERROR_TYPE = 2;

    /** Error type. */
    private static final int SERVER_ERROR_TYPE = 3;

    /** Client errors in high level metrics. */
    public static final String CLIENT_ERRORS_METRIC = "Client Errors";

    /** Server errors in high level metrics. */
    public static final String SERVER_ERRORS_METRIC = "Server Errors";

    /** Client error event name. */
    public static final String CLIENT_ERROR_NAME = "Client Error";

    /** Server error event name. */
    public static final String SERVER_ERROR_NAME = "Server Error";
    /** thread state. */
    private final ThreadLocal<ThreadState> threadState = PlatformSupport.getPlatformHelper().createThreadLocal(new RuntimeSupport.Initializer<ThreadState>() {
        @Override
        public ThreadState initialValue() {
            // Each thread gets its own ThreadState bound to this probe, so span and
            // remoteTrackingId written on one thread are never seen by another.
            return new ThreadState(GrpcTelemetry.this);
        }
    });

    /** whether gRPC client recording is enabled. */
    private boolean clientRecordingEnabled = false;

    /** whether gRPC server recording is enabled. */
    private boolean serverRecordingEnabled = false;

    /** client calls counter. */
    private final AtomicLong clientCalls = new AtomicLong();

    /** client calls duration. */
    private final AtomicLong clientDurationSum = new AtomicLong();

    /** client errors count. */
    private final AtomicLong clientErrors = new AtomicLong();

    /** server calls counter. */
    private final AtomicLong serverCalls = new AtomicLong();

    /** server errors count. */
    private final AtomicLong serverErrors = new AtomicLong();

    /** server calls duration. */
    private final AtomicLong serverDurationSum = new AtomicLong();

    /** Constructor. */
    public GrpcTelemetry() {
        // True is passed where InterceptionDefinitionSource passes isTrackingSupported(). This matches
        // setTrackingSupported(true) in getMetaData.
        super(true);
    }

    /**
     * Several entries target the same gRPC method with different descriptor strings (with and
     * without a trailing io.perfmark.Tag, or with Metadata at index 2 or 3), so whichever
     * signature the loaded gRPC library has is still matched.
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // The two ClientCallImpl.start entries differ in which argument is passed on enter: index
        // 1 is the Metadata, index 0 is the listener; the GrpcClientCallListener and
        // GrpcServerStream entries use the class names held in GrpcCallAccessor.
        return new InterceptionDefinition[] {
            new InterceptionDefinition("io/grpc/internal/ClientCallImpl", "start",
                "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V", 6144L)
                    .setScope(InstrumentedLibrary.GRPC).setTargetMethodName("startClientMetadata").setEnterParameterIndices(new int[] {1}).setFilterIndex(1),
            new InterceptionDefinition("io/grpc/internal/ClientCallImpl", "start",
                "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V", 34359744512L)
                    .setScope(InstrumentedLibrary.GRPC).setTargetMethodName("startClientListener").setEnterParameterIndices(new int[] {0}).setFilterIndex(0),
            new InterceptionDefinition("com/torrenex/agent/base/callee/GrpcClientCallListener", "onClose",
                "(Lio/grpc/Status;Lio/grpc/Metadata;)V", 34359744512L)
                    .setTargetMethodName("close").setScope(InstrumentedLibrary.GRPC).setEnterParameterIndices(new int[] {0}),
            // server method
            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "streamCreated",
                "(Lio/grpc/internal/ServerStream;Ljava/lang/String;Lio/grpc/Metadata;)V", 6144L)
                .setTargetMethodName("server").setEnterParameterIndices(new int[] {0, 1, 2}).setFilterIndex(0).setScope(InstrumentedLibrary.GRPC),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$JumpToApplicationThreadServerStreamListener", "<init>",
                "(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Lio/grpc/internal/ServerStream;"
                    + "Lio/grpc/Context$CancellableContext;Lio/perfmark/Tag;)V", 6144L)
                .setTargetMethodName("jumpInit").setEnterParameterIndices(new int[] {0}).setFilterIndex(0),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$JumpToApplicationThreadServerStreamListener", "<init>",
                "(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Lio/grpc/internal/ServerStream;"
                    + "Lio/grpc/Context$CancellableContext;)V", 6144L)
                .setTargetMethodName("jumpInit").setEnterParameterIndices(new int[] {0}).setFilterIndex(0),
            new InterceptionDefinition("com/torrenex/agent/base/callee/GrpcServerStream", "close", "(Lio/grpc/Status;Lio/grpc/Metadata;)V",
                34359744512L)
                .setTargetMethodName("close").setScope(InstrumentedLibrary.GRPC).setEnterParameterIndices(new int[] {0}),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall",
                "(Ljava/lang/String;Lio/grpc/internal/ServerImpl$ServerTransportListenerImpl$ServerCallParameters;"
                    + "Lio/grpc/Metadata;)Lio/grpc/internal/ServerStreamListener;", 16640L)
                .setTargetMethodName("startWrappedCall").setEnterParameterIndices(new int[] {2}).setScope(InstrumentedLibrary.GRPC),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall",
                "(Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/ServerStream;Lio/grpc/Metadata;"
                    + "Lio/grpc/Context$CancellableContext;Lio/perfmark/Tag;)Lio/grpc/internal/ServerStreamListener;",
                16640L).setTargetMethodName("startWrappedCall").setEnterParameterIndices(new int[] {3}).setScope(InstrumentedLibrary.GRPC),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall",
                "(Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/ServerStream;Lio/grpc/Metadata;"
                    + "Lio/grpc/Context$CancellableContext;)Lio/grpc/internal/ServerStreamListener;",
                16640L).setTargetMethodName("startWrappedCall").setEnterParameterIndices(new int[] {3}).setScope(InstrumentedLibrary.GRPC), };
    }

    /**
     * Starts the remote tracking.
     * @param callAccessor accessor to call objects.
     * @param instance call argument.
     */
    public void startRemoteTracking(GrpcCallAccessor callAccessor, Object instance) {
        // Both a non-null instance and active remote tracking are required; if the accessor finds
        // no id, any earlier remoteTrackingId stays as it was.
        if (instance != null && isRemoteTracking()) {
            String remoteTrackingId = callAccessor.getRemoteTrackingId(instance);
            if (remoteTrackingId != null) {
                ThreadState threadState = getThreadState();
                // The registered id is kept on the thread so a later endRemoteTracking or
                // wrapExecutor on this same thread can use it.
                threadState.remoteTrackingId = threadState.context.registerMetric(remoteTrackingId, 11, true);
            }
        }
    }

    /**
     * Ends the remote tracking.
     */
    public void endRemoteTracking() {
        ThreadState ts = getThreadState();
        // A zero id means nothing is open, so a call without a preceding startRemoteTracking does
        // nothing.
        long idd = ts.remoteTrackingId;
        if (idd != 0) {
            // The field is cleared before storing so that a second call on the same thread finds
            // zero and returns without storing again.
            ts.remoteTrackingId = 0;
            ts.context.storeValue(idd, null);
        }
    }

    /**
     * Wraps the executor to exit the remote tracking location.
     * @param executorToWrap executor for wrapping.
     * @return wrapped executor.
     */
    public Object wrapExecutor(final Executor executorToWrap) {
        ThreadState ts = getThreadState();
        // The id is consumed here: it is cleared on the thread even when no wrapper is built, so
        // it is handed to at most one executor.
        final long remoteId = ts.remoteTrackingId;
        ts.remoteTrackingId = 0;
        // With a null executor or no pending id, the original object is returned unchanged and no
        // extra Runnable layer is added.
        if (executorToWrap == null || remoteId == 0) {
            return executorToWrap;
        }
        return new Executor() {
            @Override
            public void execute(@NotNull final Runnable command) {
                executorToWrap.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The context is looked up inside run, so it belongs to the thread that
                        // actually executes the task, not the thread that submitted it.
                        ThreadContext ctx = ThreadContext.currentContext();
                        ctx.enterInterception(remoteId, 11, false, true);
                        try {
                            command.run();
                        } finally {
                            // The finally block closes the remote-tracking location even if the
                            // command throws, so the executing thread's context is not left inside
                            // it.
                            ctx.storeValue(remoteId, null);
                        }
                   }
                });
            }
        };
    }

    /**
     * Wraps a creation of the client call.
     * @param callAccessor accessor to parameters.
     * @param startObject object on which "start" method is called.
     * @param clientCall client call object.
     * @param parameters call parameters.
     * @return wrapped client call object.
     */
    public Object wrapCallStart(GrpcCallAccessor callAccessor, Object startObject, String clientCall, Object parameters) {
        // state stays null unless a remote tracking id was found; it is reused below to avoid a
        // second context lookup.
        ThreadState state = null;
        if (parameters != null && isRemoteTrackingUpdatePossible()) {
            String remoteTrackingId = callAccessor.getRemoteTrackingId(parameters);
            if (remoteTrackingId != null) {
                state = getThreadState();
                // Unlike startRemoteTracking, the id comes from ProbeRegistry.getIdWithCap rather
                // than from registering a metric in the thread context.
                state.remoteTrackingId = ProbeRegistry.getIdWithCap(remoteTrackingId, 11);
            }
        }
        // This path is gated by serverRecordingEnabled and builds a SERVER_CALL_TYPE payload, so
        // the descriptor gets the "Server Call: " prefix even though the name argument is called
        // clientCall.
        if (recording && serverRecordingEnabled) {
            if (clientCall != null) {
                ThreadContext ctx;
                if (state != null) {
                    // The cast assumes the ThreadState context is a ThreadContext; when no state
                    // was set, the current thread's context is used instead.
                    ctx = (ThreadContext)state.context;
                } else {
                    ctx = ThreadContext.currentContext();
                }
                CallPayload callPayload = new CallPayload(clientCall, SERVER_CALL_TYPE);
                // The payload is written to the thread context before being attached, so timing is
                // already running when finishCall later reads it back from the wrapped object.
                ctx.writeHeader(callPayload);
                startObject = callAccessor.attachPayload(startObject, callPayload);
            }
        }
        // If recording is off or no call name is given, the original start object is returned
        // unwrapped and finishCall will find no payload for it.
        return startObject;
    }

    /**
     * Records call metrics.
     * @param callPayload a call payload.
     * @param errorText an error text.
     */
    private void recordCallMetrics(CallPayload callPayload, String errorText) {
        // Timing is finished first so the duration read below through getTimeOfKind is final for
        // this call.
        ThreadContext.finishTiming(callPayload);

        int category = callPayload.callType;
        String callName = callPayload.callName;

        // A null errorText means success; only successful calls add to the duration sums and are
        // recorded as timing nodes, so errored calls never affect the averages.
        if (null == errorText) {
            // metrics
            if (category == CLIENT_CALL_TYPE) {
                clientDurationSum.addAndGet(callPayload.getTimeOfKind(4));
                clientCalls.incrementAndGet();
            } else {
                serverDurationSum.addAndGet(callPayload.getTimeOfKind(4));
                serverCalls.incrementAndGet();
            }

            // timings
            contextImpl.recordNode(callPayload);
        } else {
            if (CLIENT_CALL_TYPE == category) {
                clientErrors.incrementAndGet();
                // The category moves from a call type to the matching error type, 0 to 2 or 1 to
                // 3, which picks the error key used for the event below.
                category = CLIENT_ERROR_TYPE;
            } else {
                serverErrors.incrementAndGet();
                category = SERVER_ERROR_TYPE;
            }

            if (eventRecording) {
                // For example a call named Svc/Get with errorText UNAVAILABLE becomes "Svc/Get
                // (UNAVAILABLE)"; the suffix is only built when events are recorded because only
                // the event uses it.
                callName = callName + " (" + errorText + ")";
            }
        }

        // event
        if (eventRecording) {
            // category is one of the four type constants 0 to 3, the same order as the keys added
            // in getMetaData.
            RecordEvent event = contextImpl.recordNodeWithKind((ProbeBackend)null, (MetricsNode)callPayload, category, (Object)null);
            event.withDescriptorString(contextImpl, callName);
            contextImpl.record((ProbeBackend)null, event);
        }
    }

    /**
     * Finishes the gRPC client call.
     * @param callAccessor accessor to target objects.
     * @param clientCall gRPC client call.
     * @param response gRPC response.
     */
    public void finishCall(GrpcCallAccessor callAccessor, Object clientCall, Object response) {
        if (recording) {
            // The call object must be a FrameDataWrapper, the wrapped form produced by
            // attachPayload; a null payload means the start was not recorded and the close is
            // ignored.
            CallPayload callPayload = (CallPayload)((FrameDataWrapper)clientCall).__ejt_getPayload();
            if (null != callPayload) {
                // The accessor's result doubles as the error text: null is treated as success by
                // recordCallMetrics.
                String errorText = callAccessor.extractResponseName(response);
                recordCallMetrics(callPayload, errorText);
            }
        }
    }

    /**
     * Wraps a server method.
     * @param callAccessor accessor to parameters.
     * @param callInstance target instance.
     * @param methodDefinition method definition.
     * @return wrapped method definition object.
     */
    public Object beginServerCall(GrpcCallAccessor callAccessor, Object callInstance, Object methodDefinition) {
        // Start recording of a remote call span on the server
        boolean recordRemoteSpan = isRemoteTrackingUpdatePossible();
        // This side is gated by clientRecordingEnabled and creates a CLIENT_CALL_TYPE payload; the
        // remote span and the metrics are decided independently, so either can run without the
        // other.
        boolean recordMetrics = clientRecordingEnabled && recording;
        if (recordRemoteSpan || recordMetrics) {
            ThreadState ts = getThreadState();
            TraceNode span = null;
            if (recordRemoteSpan) {
                // The span is kept in ThreadState so attachTracking on the same thread can attach
                // its trace id to the response stream.
                span = ts.context.startTransaction(true, true, 131072);
                ts.span = span;
            }
            // start recording client call
            if (recordMetrics) {
                String callName = callAccessor.extractRequestName(callInstance);
                // When the accessor cannot name the request, no payload is created and the method
                // definition is returned unwrapped.
                if (callName != null) {
                    CallPayload callPayload = new CallPayload(callName, CLIENT_CALL_TYPE);
                    // When only metrics are recorded, span is still null here and is passed on as
                    // null.
                    ts.context.completeTransaction(span, callPayload, 131072);
                    methodDefinition = callAccessor.attachResponsePayload(methodDefinition, callPayload);
                }
            }
        }
        // The returned object replaces the original, so callers must use it for the close to find
        // the attached payload.
        return methodDefinition;
    }

    /**
     * Attaches tracking data to a target object.
     * @param callAccessor accessor to target objects.
     * @param responseStream response stream.
     * @return a wrapped object.
     */
    public Object attachTracking(GrpcCallAccessor callAccessor, Object responseStream) {
        // Only the span left on this thread by beginServerCall is used; without it, or with
        // tracking off, the stream is returned unchanged.
        if (tracking) {
            ThreadState ts = getThreadState();
            TraceNode tag = ts.span;

            if (tag != null) {
                responseStream = callAccessor.attachPayload(responseStream, tag.getTraceId());
            }
        }
        return responseStream;
    }

    @Override
    public void setConfiguration(ClassNames pConfiguration, ProbeState pProbeState, boolean pRecording) {
        super.setConfiguration(pConfiguration, pProbeState, pRecording);

        // Flags are only taken from GrpcSettings; any other configuration type leaves both flags
        // as they were, which is false until a GrpcSettings is applied.
        if (pConfiguration instanceof GrpcSettings) {
            GrpcSettings grpcSettings = (GrpcSettings)pConfiguration;
            clientRecordingEnabled = grpcSettings.getRecordClient();
            serverRecordingEnabled = grpcSettings.getRecordServer();
        }
    }

    @Override
    public void setRecording(boolean pRecording, boolean pEventRecording, boolean pTracking) {
        super.setRecording(pRecording, pEventRecording, pTracking);
        // Turning recording off zeroes all six counters so that values gathered before the stop
        // are not reported once recording resumes.
        if (!pRecording) {
            clientCalls.set(0);
            clientDurationSum.set(0);
            serverCalls.set(0);
            serverDurationSum.set(0);
            clientErrors.set(0);
            serverErrors.set(0);
        }
    }

    /**
     * Fill telemetry data.
     * @param telemetryData telemetry data.
     * @param values counters state.
     */
    public void fillTelemetryData(ProbeContext telemetryData, long[] values) {
        // getAndSet(0) makes each read report only what happened since the previous read, and
        // resets the counters for the next interval.
        long clientCallsValue = clientCalls.getAndSet(0);
        long clientDurationValue = clientDurationSum.getAndSet(0);
        long serverCallsValue = serverCalls.getAndSet(0);
        long serverDurationValue = serverDurationSum.getAndSet(0);
        long clientErrorsValue = clientErrors.getAndSet(0);
        long serverErrorsValue = serverErrors.getAndSet(0);

        // values needs at least six slots, filled in the same order as the six descriptors in
        // getMetaData.
        values[0] = clientCallsValue;
        if (clientCallsValue > 0) {
            // The average uses integer division: 3 calls with a duration sum of 1000 give 333.
            values[1] = clientDurationValue / clientCallsValue;
        } else {
            // With no calls in the interval, Long.MIN_VALUE is written instead of an average,
            // which also avoids dividing by zero.
            values[1] = Long.MIN_VALUE;
        }
        values[2] = clientErrorsValue;
        values[3] = serverCallsValue;
        if (serverCallsValue > 0) {
            values[4] = serverDurationValue / serverCallsValue;
        } else {
            values[4] = Long.MIN_VALUE;
        }
        values[5] = serverErrorsValue;
    }

    @Override
    public ProbeDescriptor getMetaData() {
        // The descriptor is named "gRPC" and is set as hotspot, cached and legacy.
        ProbeDescriptor result = ProbeDescriptor.create("gRPC").setHotspot(true).setCached(true).setLegacy(true);
        MetricType counterAgg = MetricType.COUNT;
        MetricType averageAgg = MetricType.DURATION;
        // The metric order here, client calls, client average, client errors, then the same three
        // for the server, must stay in step with the values slots 0 to 5 filled by
        // fillTelemetryData.
        result.addIntDescriptor("Client Calls", counterAgg, 0, "cc", true);
        result.addIntDescriptor("Average Client Call Duration", averageAgg, 0, "cd", false);
        result.addIntDescriptor(CLIENT_ERRORS_METRIC, counterAgg, 0, "ce", true);
        result.addIntDescriptor("Server Calls", counterAgg, 0, "sc", true);
        result.addIntDescriptor("Average Server Call Duration", averageAgg, 0, "sd", false);
        result.addIntDescriptor(SERVER_ERRORS_METRIC, counterAgg, 0, "se", true);
        // The keys are listed in the same order as the type constants 0 to 3 used as categories in
        // recordCallMetrics.
        result.addKeys(new String[] {"Client Call", "Server Call", CLIENT_ERROR_NAME, SERVER_ERROR_NAME});
        result.setPersistent(true);
        result.setSampled(true);
        result.setOptional(true);
        return result;
    }

    /**
     * @return thread own state.
     */
    private ThreadState getThreadState() {
        // Returns the calling thread's own state, created on first access by the initializer
        // above.
        return threadState.get();
    }

    /** Thread own state wrapper. */
    public static class ThreadState extends BaseProbeState {
        /** current span. */
        public TraceNode span;

        /** remote tracking id. */
        public long remoteTrackingId;

        /**
         * Constructor.
         * @param interceptor interceptor that is stored in this holder.
         */
        public ThreadState(AbstractProbe interceptor) {
            // The probe is passed to the base state, which supplies the context used by the
            // tracking methods.
            super(interceptor);
        }
    }

    /** A call payload type. */
    public static class CallPayload extends MetricsNode {

        /** The client call name prefix type. */
        public static final String CLIENT_CALL_PREFIX      = "Client Call: ";

        /** The server call name prefix type. */
        public static final String SERVER_CALL_PREFIX      = "Server Call: ";


        /** The call type. */
        public final int           callType;

        /** A call name. */
        public final String        callName;

        /**
         * Constructor.
         * @param callName a call name.
         * @param callType a call type.
         */
        public CallPayload(String callName, int callType) {
            // The descriptor is looked up by prefix plus name, for example CLIENT_CALL_TYPE with
            // "Svc/Get" gives "Client Call: Svc/Get"; any other type value gets the server prefix.
            super(ProbeRegistry.getDescriptor((callType == CLIENT_CALL_TYPE ? CLIENT_CALL_PREFIX : SERVER_CALL_PREFIX) + callName));
            this.callType = callType;
            this.callName = callName;
        }

        @Override
        public int getTypeCode() {
            // A fixed type code shared by every CallPayload instance.
            return -47;
        }
    }
}
