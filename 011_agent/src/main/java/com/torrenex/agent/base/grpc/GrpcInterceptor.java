/*
 * Instruments gRPC client and server calls. getInterceptionMethods names the library methods to
 * hook, and the public methods here take the headers, listeners and streams those hooks pass in,
 * reading and writing trace values through a GrpcCarrier. Each timed call is a CallPayload
 * attached to its headers at start and read back from the call object at close. recordCall then
 * adds its duration and outcome to LongAdder counters that fillTelemetryData drains. Per-thread
 * CallState carries the current trace node, a pending remote id and a paused flag;
 * startClientTracking sets that flag so later server-side and idle injection hooks on the same
 * thread stand aside.
 */
package com.torrenex.agent.base.grpc;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.LongAdder;

public class GrpcInterceptor extends AbstractProbe implements TelemetryFiller {
    public static final String TRACE_NAME = "x-ejt-grpc";
    /**
     * The four type codes, in order, match the keys added in getMetaData: successes use 0 or 1,
     * and recordCall switches a failed call to 2 or 3.
     */
    private static final int CLIENT_CALL_TYPE = 0;
    private static final int SERVER_CALL_TYPE = 1;
    private static final int CLIENT_ERROR_TYPE = 2;
    private static final int SERVER_ERROR_TYPE = 3;
    public static final String CLIENT_ERRORS_METRIC = "Client Errors";
    public static final String SERVER_ERRORS_METRIC = "Server Errors";
    public static final String CLIENT_ERROR_LABEL = "Client Error";
    public static final String SERVER_ERROR_LABEL = "Server Error";
    /**
     * Each thread gets its own CallState, created on its first getState call and bound to this
     * probe, so the CallState fields need no locking.
     */
    private final ThreadLocal<CallState> threadState = PlatformSupport.getPlatformHelper().createThreadLocal(() -> new CallState(this));
    /**
     * Both stay false until setConfiguration receives a GrpcConfiguration, so nothing is timed
     * before then, even though that class defaults to true.
     */
    private boolean recordClient = false;
    private boolean recordServer = false;
    /**
     * These counters sum up between telemetry reads: fillTelemetryData drains them, and
     * setRecording clears them when recording stops. The duration adders collect the wait time of
     * each successful payload.
     */
    private final LongAdder clientCalls = new LongAdder();
    private final LongAdder clientCallDuration = new LongAdder();
    private final LongAdder clientErrors = new LongAdder();
    private final LongAdder serverCalls = new LongAdder();
    private final LongAdder serverErrors = new LongAdder();
    private final LongAdder serverCallDuration = new LongAdder();

    
    public GrpcInterceptor() {
        super(true);
    }
    
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Each entry names a library class, method and JVM descriptor, a flag mask, and the
        // handler that receives the arguments picked by the enter parameter indices.
        // ClientCallImpl.start and DelayedClientCall.start each appear twice: once passing the
        // metadata (index 1) and once the listener (index 0). The jumpInit and startWrappedCall
        // entries list alternative signatures of the same member, so whichever one the loaded
        // library declares is matched.
        return new InterceptionDefinition[] {
            new InterceptionDefinition("io/grpc/internal/ClientCallImpl", "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V",
                    6144L).setScope(InstrumentedLibrary.GRPC).setTargetMethodName("startClientMetadata")
                    .setEnterParameterIndices(new int[] {1}).setFilterIndex(1),
            new InterceptionDefinition("io/grpc/internal/ClientCallImpl", "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V",
                    34359744512L).setScope(InstrumentedLibrary.GRPC)
                    .setTargetMethodName("startClientListener").setEnterParameterIndices(new int[] {0}).setFilterIndex(0),             
            new InterceptionDefinition("io/grpc/internal/DelayedClientCall", "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V",
                    6144L).setScope(InstrumentedLibrary.GRPC).setTargetMethodName("startDelayedMetadata")
                    .setEnterParameterIndices(new int[] {1}).setFilterIndex(1),
            new InterceptionDefinition("io/grpc/internal/DelayedClientCall", "start", "(Lio/grpc/ClientCall$Listener;Lio/grpc/Metadata;)V",
                    34359754752L).setScope(InstrumentedLibrary.GRPC)
                    .setTargetMethodName("startDelayedListener").setEnterParameterIndices(new int[] {0}).setFilterIndex(0),             
            new InterceptionDefinition("io/grpc/internal/DelayedClientCall", "internalStart", "(Lio/grpc/ClientCall$Listener;)V",
                    16384L).setTargetMethodName("delayedInternalStart"),
            new InterceptionDefinition(GrpcCarrier.CLIENT_LISTENER_CLASS, "onClose", "(Lio/grpc/Status;Lio/grpc/Metadata;)V",
                    34359744512L).setTargetMethodName("close")
                    .setScope(InstrumentedLibrary.GRPC).setEnterParameterIndices(new int[] {0}),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "streamCreated",
                    "(Lio/grpc/internal/ServerStream;Ljava/lang/String;Lio/grpc/Metadata;)V",
                    6144L).setTargetMethodName("server")
                    .setEnterParameterIndices(new int[] {0, 1, 2}).setFilterIndex(0).setScope(InstrumentedLibrary.GRPC),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$JumpToApplicationThreadServerStreamListener", "<init>",
                    "(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Lio/grpc/internal/ServerStream;"
                    + "Lio/grpc/Context$CancellableContext;Lio/perfmark/Tag;)V",
                    6144L).setTargetMethodName("jumpInit").setEnterParameterIndices(new int[] {0}).setFilterIndex(0),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$JumpToApplicationThreadServerStreamListener", "<init>",
                    "(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Lio/grpc/internal/ServerStream;"
                    + "Lio/grpc/Context$CancellableContext;)V", 6144L)
                    .setTargetMethodName("jumpInit").setEnterParameterIndices(new int[] {0}).setFilterIndex(0),
            new InterceptionDefinition(GrpcCarrier.SERVER_STREAM_CLASS, "close", "(Lio/grpc/Status;Lio/grpc/Metadata;)V",
                    34359744512L).setTargetMethodName("close")
                    .setScope(InstrumentedLibrary.GRPC).setEnterParameterIndices(new int[] {0}),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall",
                    "(Ljava/lang/String;Lio/grpc/internal/ServerImpl$ServerTransportListenerImpl$ServerCallParameters;Lio/grpc/Metadata;)"
                    + "Lio/grpc/internal/ServerStreamListener;", 16640L)
                    .setTargetMethodName("startWrappedCall").setEnterParameterIndices(new int[] {2}).setScope(InstrumentedLibrary.GRPC),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall",
                    "(Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/ServerStream;"
                    + "Lio/grpc/Metadata;Lio/grpc/Context$CancellableContext;Lio/perfmark/Tag;)Lio/grpc/internal/ServerStreamListener;",
                    16640L)
                    .setTargetMethodName("startWrappedCall").setEnterParameterIndices(new int[] {3}).setScope(InstrumentedLibrary.GRPC),
            new InterceptionDefinition("io.grpc.internal.ServerImpl$ServerTransportListenerImpl", "startWrappedCall",
                    "(Ljava/lang/String;Lio/grpc/ServerMethodDefinition;Lio/grpc/internal/ServerStream;"
                    + "Lio/grpc/Metadata;Lio/grpc/Context$CancellableContext;)Lio/grpc/internal/ServerStreamListener;",
                    16640L)
                    .setTargetMethodName("startWrappedCall").setEnterParameterIndices(new int[] {3}).setScope(InstrumentedLibrary.GRPC),
        };
    }

    /**
     * Reads the remote trace value from incoming headers, registers it, and keeps the returned id
     * as the thread's pending remote id. Null headers, disabled remote tracking or a missing value
     * leave the state untouched. The id is later closed by endRemoteTracking or handed on by
     * wrapExecutor.
     */
    public void recordRemoteId(GrpcCarrier carrier, Object headers) {
        if (headers != null && isRemoteTracking()) {
            String value = carrier.getRemoteTrace(headers);
            if (value != null) {
                CallState state = getState();
                state.remoteId = state.context.registerMetric(value, 11, true);
            }
        }
    }

    public void endRemoteTracking() {
        CallState state = getState();
        long remoteId = state.remoteId;
        // Zero means no id is pending; the field is cleared before storeValue, so calling this
        // again does nothing.
        if (remoteId != 0) {
            state.remoteId = 0;
            state.context.storeValue(remoteId, null);
        }
    }
    
    // Hands the pending remote id over to the thread that finally runs the task.
    public Object wrapExecutor(Executor exec) {
        // The id is taken and cleared on the submitting thread, so it reaches at most one
        // executor. With no executor or no pending id, the original executor comes back unchanged.
        CallState state = getState();
        long id = state.remoteId;
        state.remoteId = 0;
        if (exec == null || id == 0) {
            return exec;
        } else {
            // Every task submitted through the wrapper is wrapped again, so the backend check runs
            // on the thread that executes the task, not the one that submitted it.
            Executor interceptedExec = (runnable) -> {
                exec.execute(() -> {
                    // the remote id continues in the running thread's call tree; a backend without
                    // one (the transaction agent's) just runs the task
                    ProbeBackend backend = ProviderRegistry.getCurrent();
                    if (!(backend instanceof ThreadContext)) {
                        runnable.run();
                        return;
                    }
                    ThreadContext context = (ThreadContext) backend;
                    // Opens the remote id in this thread's call tree before the task runs; the
                    // finally block closes it even when the task throws.
                    context.enterInterception(id, 11, false, true);
                    try {
                        runnable.run();
                    } finally {
                        context.storeValue(id, (Object)null);
                    }
                });
            };
            return interceptedExec;
        }
    }

    /**
     * Unlike recordRemoteId, this reads the remote trace from the stream and turns it into an id
     * with getIdWithCap, and only then fetches the thread's CallState. It returns the headers with
     * a server payload attached, or unchanged when recording is off, server recording is off or
     * the call name is null.
     */
    public Object startServerCall(GrpcCarrier carrier, Object headers, String callName, Object stream) {
        CallState state = null;
        if (stream != null && isRemoteTrackingUpdatePossible()) {
            String value = carrier.getRemoteTrace(stream);
            if (value != null) {
                state = getState();
                state.remoteId = ProbeRegistry.getIdWithCap(value, 11);
            }
        }
        if (recording && recordServer && callName != null) {
            ProbeBackend context;
            // When a remote id was just set, the CallState's backend is reused so the payload
            // lands in that context; otherwise the current backend is looked up.
            if (state != null) {
                context = state.context;
            } else {
                context = ProviderRegistry.getCurrent();
            }
            CallPayload payload = new CallPayload(callName, SERVER_CALL_TYPE);
            // the call is timed from here; a backend without a call tree only starts the timing
            if (context instanceof ThreadContext) {
                ((ThreadContext) context).writeHeader(payload);
            } else {
                context.beginPhase(payload, 0);
            }
            headers = carrier.attachPayload(headers, payload);
        }
        return headers;
    }

    private void recordCall(CallPayload payload, String errorDescription) {
        // Timing stops before any branch, so the wait time read below is final.
        ThreadContext.finishTiming(payload);
        int callType = payload.callType;
        String name = payload.callName;
        // Only successful calls add duration and are recorded as nodes. A failed call is just
        // counted and its type switched to the matching error code, so the averages cover
        // successes alone.
        if (errorDescription == null) {
            if (callType == CLIENT_CALL_TYPE) {
                clientCallDuration.add(payload.getTimeOfKind(MetricsNode.KIND_WAIT));
                clientCalls.increment();
            } else {
                serverCallDuration.add(payload.getTimeOfKind(MetricsNode.KIND_WAIT));
                serverCalls.increment();
            }
            contextImpl.recordNode(payload);
        } else {
            if (callType == CLIENT_CALL_TYPE) {
                clientErrors.increment();
                callType = CLIENT_ERROR_TYPE;
            } else {
                serverErrors.increment();
                callType = SERVER_ERROR_TYPE;
            }
            // For a call "Svc/Get" with the error description "DEADLINE_EXCEEDED", the event name
            // becomes "Svc/Get (DEADLINE_EXCEEDED)".
            if (eventRecording) {
                name += (" (" + errorDescription + ")");
            }
        }
        // The event is emitted for both outcomes, using the kind chosen above.
        if (eventRecording) {
            RecordEvent event = contextImpl.recordNodeWithKind((ProbeBackend)null, (MetricsNode)payload, callType, (Object)null);
            event.withDescriptorString(contextImpl, name);
            contextImpl.record((ProbeBackend)null, event);
        }
    }    
        
    /**
     * Reads back the payload attached when the call started. The call object must implement
     * FrameDataWrapper or the cast fails, and a null payload means the call was not timed. A null
     * description from the carrier counts as success.
     */
    public void recordCallCompletion(GrpcCarrier carrier, Object call, Object errorSource) {
        if (recording) {
            CallPayload payload = (CallPayload)((FrameDataWrapper)call).__ejt_getPayload();
            if (payload != null) {
                String errorDescription = carrier.getErrorDescription(errorSource);
                recordCall(payload, errorDescription);
            }
        }
    }

    /**
     * Marks the thread as busy with a client call; startServerTracking and injectContextIfIdle
     * skip their work while this is set. resumeTracking and unpauseTracking both clear it.
     */
    public void pauseTracking() {
        CallState state = getState();
        state.paused = true;
    }
    
    public void resumeTracking() {
        CallState state = getState();
        state.paused = false;
    }
    
    public void unpauseTracking() {
        CallState state = getState();
        state.paused = false;
    }
    
    /**
     * Runs only when remote tracking can be updated or client recording is on. The paused flag is
     * set first and is never cleared here; it stays set until resumeTracking or unpauseTracking.
     */
    public Object startClientTracking(GrpcCarrier carrier, Object client, Object headers) {
        boolean trackingRemote = isRemoteTrackingUpdatePossible();
        boolean recordingPayload = recordClient && recording;
        if (trackingRemote || recordingPayload) {
            CallState state = getState();
            state.paused = true;
            headers = startTracking(true, carrier, client, headers, trackingRemote, state, recordingPayload);
        }
        return headers;
    }
    
    /**
     * With remote tracking, opens a transaction node and keeps it as currentNode for later
     * trace-id injection. With payload recording, the name comes from the request trace for a
     * client call and from the response trace otherwise; a null name attaches nothing. When only
     * payload recording is on, node is still null when it is passed to completeTransaction.
     */
    private static Object startTracking(boolean client, GrpcCarrier carrier, Object call, Object headers, boolean trackingRemote, CallState state, boolean recordingPayload) {
        TraceNode node = null;
        if (trackingRemote) {
            node = state.context.startTransaction(true, true, 131072);
            state.currentNode = node;
        }
        if (recordingPayload) {
            String name;
            if (client) {
                name = carrier.getRequestTrace(call);
            } else {
                name = carrier.getResponseTrace(call);
            }
            if (name != null) {
                CallPayload payload = new CallPayload(name, CLIENT_CALL_TYPE);
                state.context.completeTransaction(node, payload, 131072);
                headers = carrier.attachHeader(headers, payload);
            }
        }
        return headers;
    }
    
    /**
     * Injects whenever tracking is on, regardless of the paused flag, unlike injectContextIfIdle.
     */
    public Object injectContext(GrpcCarrier carrier, Object headers) {
        if (tracking) {
            headers = injectTraceHeader(carrier, headers, getState());
        }
        return headers;
    }

    /**
     * Uses the same gate as startClientTracking, including the client recording flag, but leaves
     * the paused flag untouched.
     */
    public Object startServerTracking(GrpcCarrier carrier, Object server, Object headers) {
        boolean trackingRemote = isRemoteTrackingUpdatePossible();
        boolean recordingPayload = recordClient && recording;
        if (trackingRemote || recordingPayload) {
            CallState state = getState();
            // Skipped while startClientTracking already handles this call
            if (!state.paused) {
                headers = startTracking(false, carrier, server, headers, trackingRemote, state, recordingPayload);
            }
        }
        return headers;
    }

    public Object injectContextIfIdle(GrpcCarrier carrier, Object headers) {
        if (tracking) {
            CallState state = getState();
            if (!state.paused) {
                headers = injectTraceHeader(carrier, headers, state);
            }
        }
        return headers;
    }
    
    /**
     * Without a current node, which only startTracking with remote tracking sets, the headers come
     * back unchanged.
     */
    private static Object injectTraceHeader(GrpcCarrier carrier, Object headers, CallState state) {
        TraceNode node = state.currentNode;
        if (node != null) {
            headers = carrier.attachTraceId(headers, node.getTraceId());
        }
        return headers;
    }
    
    @Override
    public void setConfiguration(ClassNames arguments, ProbeState settings, boolean enabled) {
        super.setConfiguration(arguments, settings, enabled);
        if (arguments instanceof GrpcConfiguration) {
            GrpcConfiguration config = (GrpcConfiguration)arguments;
            recordClient = config.getRecordClient();
            recordServer = config.getRecordServer();
        }
    }

    @Override
    public void setRecording(boolean recording, boolean eventRecording, boolean tracking) {
        super.setRecording(recording, eventRecording, tracking);
        // Stopping recording discards partial counts, so the next session starts from zero.
        if (!recording) {
            clientCalls.reset();
            clientCallDuration.reset();
            serverCalls.reset();
            serverCallDuration.reset();
            clientErrors.reset();
            serverErrors.reset();
        }
    }

    @Override
    public void fillTelemetryData(ProbeContext context, long[] values) {
        long callCount = this.clientCalls.sumThenReset();
        long callDuration = this.clientCallDuration.sumThenReset();
        long serverCallCount = this.serverCalls.sumThenReset();
        long serverCallDuration = this.serverCallDuration.sumThenReset();
        long clientErrors = this.clientErrors.sumThenReset();
        long serverErrors = this.serverErrors.sumThenReset();
        values[0] = callCount;
        if (callCount > 0) {
            values[1] = callDuration / callCount;
        } else {
            values[1] = Long.MIN_VALUE;
        }
        values[2] = clientErrors;
        values[3] = serverCallCount;
        if (serverCallCount > 0) {
            values[4] = serverCallDuration / serverCallCount;
        } else {
            values[4] = Long.MIN_VALUE;
        }
        values[5] = serverErrors;
    }
    
    @Override
    public ProbeDescriptor getMetaData() {
        // The six int descriptors are declared in the order fillTelemetryData fills values, and
        // the four keys follow the call type codes 0 to 3.
        ProbeDescriptor metaData = ProbeDescriptor.create("gRPC").setHotspot(true).setCached(true)
                .setLegacy(true);
          metaData.addIntDescriptor("Client Calls", MetricType.COUNT, 0, "cc", true);
          metaData.addIntDescriptor("Average Client Call Duration", MetricType.DURATION, 0, "cd", false);
          metaData.addIntDescriptor(CLIENT_ERRORS_METRIC, MetricType.COUNT, 0, "ce", true);
          metaData.addIntDescriptor("Server Calls", MetricType.COUNT, 0, "sc", true);
          metaData.addIntDescriptor("Average Server Call Duration", MetricType.DURATION, 0, "sd", false);
          metaData.addIntDescriptor(SERVER_ERRORS_METRIC, MetricType.COUNT, 0, "se", true);
          metaData.addKeys(new String[] {"Client Call", "Server Call", CLIENT_ERROR_LABEL, SERVER_ERROR_LABEL});
          metaData.setPersistent(true);
          metaData.setSampled(true);
          metaData.setOptional(true);
          return metaData;
    }
    
    private CallState getState() {
        return threadState.get();
    }
    
    /**
     * startTracking sets currentNode, which injectTraceHeader reads. remoteId is zero when no id
     * is pending, and startClientTracking sets paused.
     */
    public static class CallState extends BaseProbeState{
        public TraceNode currentNode;
        public long remoteId;
        public boolean paused;
        
        public CallState(AbstractProbe probe) {
            super(probe);
        }
    }
    
    public static class CallPayload extends MetricsNode {
        public static final String CLIENT_PREFIX = "Client Call: ";
        public static final String SERVER_PREFIX = "Server Call: ";
        public final int callType;
        public final String callName;
        
        public CallPayload(String name, int type) {
            // Any type other than the client code gets the server prefix; the client name
            // "Svc/Get" gives the descriptor "Client Call: Svc/Get".
            super(ProbeRegistry.getDescriptor((Object)((type == CLIENT_CALL_TYPE ? CLIENT_PREFIX : SERVER_PREFIX) + name)));
            callType = type;
            callName = name;
        }
        
        @Override
        public int getTypeCode() {
          return -47;
        }
        
    }
 }
