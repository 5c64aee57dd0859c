/*
 * Wraps tasks handed to executors, schedulers, Vert.x timers, AWT invocation events and SWT
 * display calls, so that each wrapped task carries a call site id captured on the submitting
 * thread. The interception table maps each intercepted method to an entry handler here and a
 * paired exit handler. Entry handlers raise a per-thread depth through ThreadState.enter, so only
 * the outermost intercepted call wraps anything, and exit handlers lower it again. Which task
 * types get wrapped comes from the static enabledTypes array, which applyTypes rewrites under that
 * array's own monitor. markRequested records every type that was asked for in requestedTypes, and
 * writeState serializes both arrays plus several flags.
 */
package com.torrenex.agent.base.executor;

import com.torrenex.agent.base.MethodHooks;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.RuntimeSupport;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.apache5.intercept.HttpClientProbe;
import com.torrenex.agent.base.callee.CallableTracking;
import com.torrenex.agent.base.callee.RunnableTracking;
import com.torrenex.agent.base.grpc.GrpcInterceptor;
import com.torrenex.agent.base.interception.HandlerContext;
import com.torrenex.agent.base.interception.ServerTracking;
import com.torrenex.agent.base.interception.ThreadStartInterceptor;
import com.torrenex.agent.base.interception.VirtualThreadInterceptor;
import com.torrenex.agent.base.interceptor.RequestSpec;
import com.torrenex.agent.base.probe.ProbeVerbosity;
import com.torrenex.agent.base.probe.builtin.netty.NettyTracker;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.builtin.rpc.RmiInterceptor;
import com.torrenex.agent.base.probe2.context.web.ClassResolver;
import com.torrenex.agent.base.h.a.webservice.WebServiceInterceptor;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.util.reflect.Reflect;
import com.torrenex.agent.base.util.stack.Accumulator;
import com.torrenex.agent.base.util.stack.ArrayAccumulator;
import com.torrenex.agent.core.probe.ProbeState;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.google.common.collect.MapMaker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The live instance is published in the static field instance by create, and the static
 * configuration and state methods act on that instance.
 */
public class ExecutorTracking extends AbstractProbe implements NettyTracker {
	/**
	 * Internal class whose handle(Object) method is routed to trackTypedRunnable in the
	 * interception table.
	 */
	public static final String VERTX_HANDLER_CLASS = "com/torrenex/agent/base/callee/VertxHandler";

	private static volatile ExecutorTracking instance;

    private static final String SUBMIT = "submit";
    private static final String INVOKE_ALL = "invokeAll";
    private static final String INVOKE_ANY = "invokeAny";
    private static final String SCHEDULE = "schedule";

    /**
     * These constants are indices into enabledTypes and requestedTypes, which have 11 slots each,
     * and are also the type argument passed to the tracking wrappers.
     */
    public static final int TRACKING_NONE = 0;
    public static final int THREAD = 1;
    public static final int RUNNABLE_TASK = 1;
    public static final int CALLABLE_TASK = 2;
    public static final int SCHEDULED_TASK = 3;
    public static final int FUTURE_TASK = 4;
    public static final int ASYNC_CHANNEL = 5;
    public static final int FORK_JOIN = 6;
    public static final int EXECUTOR_SERVICE = 7;
    public static final int CONNECTION_POOL = 8;
    public static final int THREAD_PER_TASK = 9;
    public static final int EVENT_DISPATCH = 10;
    public static final int VERTX_SCHEDULE = 11;

    /**
     * Read once at class load from a system property. When true, threadPerTaskActive stays false,
     * so the forced thread-per-task handlers keep wrapping even with THREAD_PER_TASK enabled.
     */
    private static final boolean UNCONDITIONAL_THREAD_PER_TASK_TRACKING = Boolean.getBoolean("jprofiler.unconditionalThreadPerTaskTracking");

    /**
     * Collaborating trackers, each switched on or off by applyTypes from one type slot; the
     * EXECUTOR_SERVICE slot drives three of them.
     */
    private final RmiInterceptor executorsTracker;
    private final GrpcInterceptor threadPerTaskTracker;
    private final WebServiceInterceptor completableFutureTracker;
    private final HttpClientProbe callableTracker;
    private final ClassResolver swtTracker;
    private final ServerTracking forkJoinTracker;
    private final ThreadStartInterceptor timerTracker;
    private final VirtualThreadInterceptor eventTracker;

    private final TrackingState trackingState;

    /**
     * Holds call site ids captured by recordCallSite, keyed by the event object. Guava weak keys
     * compare by identity and let an entry vanish once its event is garbage collected without
     * being dispatched.
     */
    private final static Map<Object, Integer> callSiteIds = new MapMaker().weakKeys().makeMap();

    /**
     * Static, so it is shared by every instance. applyTypes clears and refills it while holding
     * its monitor, and setConfiguration takes the same monitor.
     */
    private final static boolean[] enabledTypes = new boolean[11];
    /**
     * Set by the first applyTypes call that gets past its enabled check. Once true,
     * setConfiguration with keepExisting leaves the types as they are.
     */
    private boolean configured = false;
    private boolean captureCallSites = false;
    /**
     * Set by markRequested whenever a type's handler runs while filtering is on, whether or not
     * that type is enabled. Nothing here clears it; applyTypes passes it to every tracker.
     */
    private final static boolean[] requestedTypes = new boolean[11];

    // set when a call site id could not be captured
    private boolean dirty;
    
    /**
     * While true, the forced handlers (the thread-per-task executor entries) return tasks
     * unwrapped.
     */
    private boolean threadPerTaskActive;
    /**
     * One ThreadState per thread, created lazily through the initializer passed in the
     * constructor.
     */
    private final ThreadLocal<ThreadState> threadState;

	/**
	 * Clears the dirty flag and resets the shared tracking state. It dereferences instance
	 * directly, so create must have run first.
	 */
	public static void resetCallSiteState() {
		ExecutorTracking theInstance = instance;
		theInstance.dirty = false;
		theInstance.getTrackingState().reset();
	}
	
	/**
	 * Publishes the new probe through the volatile field, so static methods on other threads see
	 * it. A second call replaces the earlier instance.
	 */
	public static ExecutorTracking create(RmiInterceptor executorsTracker,
			GrpcInterceptor threadPerTaskTracker,
			WebServiceInterceptor completableFutureTracker,
			HttpClientProbe callableTracker,
			ClassResolver swtTracker,
			ServerTracking forkJoinTracker, ThreadStartInterceptor timerTracker,
			VirtualThreadInterceptor eventTracker) {
		instance = new ExecutorTracking(executorsTracker, threadPerTaskTracker, completableFutureTracker,
				callableTracker, swtTracker, forkJoinTracker, timerTracker,
				eventTracker);
		return instance;
	}

	private ExecutorTracking(RmiInterceptor executorsTracker,
			GrpcInterceptor threadPerTaskTracker,
			WebServiceInterceptor completableFutureTracker,
			HttpClientProbe callableTracker,
			ClassResolver swtTracker, ServerTracking forkJoinTracker,
			ThreadStartInterceptor timerTracker, VirtualThreadInterceptor eventTracker) {
		super(true);
		this.executorsTracker = executorsTracker;
		this.threadPerTaskTracker = threadPerTaskTracker;
		this.completableFutureTracker = completableFutureTracker;
		this.callableTracker = callableTracker;
		this.swtTracker = swtTracker;
		this.forkJoinTracker = forkJoinTracker;
		this.timerTracker = timerTracker;
		this.eventTracker = eventTracker;
		// Both initializer methods return a fresh ThreadState, so a thread's first get() starts
		// with depth 0 and empty stacks.
		this.threadState = PlatformSupport.getPlatformHelper().createThreadLocal(new RuntimeSupport.Initializer<ThreadState>() {
			public ThreadState createValue() {
				return new ThreadState();
			}

			@Override
			public ThreadState initialValue() {
				return createValue();
			}
		});
		// TrackingState shares this thread-local and the static requestedTypes array with the
		// probe.
		this.trackingState = new TrackingState(threadState, requestedTypes);
	}
	
    public TrackingState getTrackingState() {
    	return trackingState;
    }
    
    /**
     * Asks the agent natives for the current call site id on the current thread. Every caller here
     * passes postCall true, nested false and flag true, and treats a result of 0 as no id
     * captured.
     */
    static int captureCallSiteId(boolean postCall, boolean captureCallSites, boolean nested, boolean flag) {
		return ProbeRegistry.AgentNatives.getCallSiteId(
				ThreadContext.currentContext().threadId, postCall, false, captureCallSites,
				nested, flag);
	}

	/**
	 * Tracking is active only while MethodHooks.isFilteredEnabled() is on and the type is enabled.
	 */
	private boolean isEnabled(int type) {
        // Unlike markRequested, this leaves requestedTypes untouched; it is used by the
        // dispatch-side handlers releaseCallSite and recordTypeEntry.
        return MethodHooks.isFilteredEnabled() && enabledTypes[type];
    }

    /**
     * The assignment expression is always true, so the result is just enabledTypes[type], but the
     * request is recorded first. With filtering off nothing is recorded and false is returned.
     */
    private boolean markRequested(int type) {
		if (MethodHooks.isFilteredEnabled()) {
 			return (requestedTypes[type] = true) && enabledTypes[type];
		}
		return false;
    }
    
    /**
     * Pops the token pushed last by releaseCallSite or recordTypeEntry. An empty stack or a null
     * placeholder skips storeValue; otherwise storeValue gets the token's id and null. The state
     * is returned so the caller can chain restore.
     */
    private ThreadState popThreadState() {
    	ThreadState ts = threadState.get();
	   	CallSiteToken token = ts.pop();
	   	if (token != null) {
	   		ts.baseState.storeValue(token.callSiteId, null);
	   	}
	   	return ts;
    }

	/**
	 * Entry handler for ExecutorService.invokeAll and invokeAny; exitSubmitScope undoes its depth
	 * change.
	 */
	public Object trackCollection(Object target, Collection col) {
		return doTrackCollection(target, col, false);
	}
	
	/**
	 * Returns a new list of the same size and order in which each Callable becomes a
	 * CallableTracking and other elements stay as they are; col itself is not modified. For
	 * example, [callableA, runnableB, callableC] gives [wrapped A, runnableB, wrapped C]. All
	 * wrappers share one call site id. col comes back unchanged when it is null or empty, the call
	 * is nested, CALLABLE_TASK is off, the target is excluded, a forced call meets
	 * threadPerTaskActive, or the id is 0.
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	private Collection doTrackCollection(Object target, Collection col,
			boolean forced) {
		ThreadState ts = threadState.get();
		// enter() runs first and raises depth even when a later check fails, so the paired exit
		// handler must always run. When enter() returns false, markRequested is never reached, so
		// a nested call records no request.
		if (ts.enter() && markRequested(CALLABLE_TASK) && !isExcluded(ts, target)) {
			if (col != null && !col.isEmpty() && (!forced || !threadPerTaskActive)) {
				// The collection path always passes captureCallSites false and, unlike the
				// single-task paths, leaves dirty alone when the id is 0.
				int callSiteId = captureCallSiteId(true, false, false, true);
				if (callSiteId != 0) {
					List<Object> list = new ArrayList<Object>(col.size());
					for (Object element : col) {
						list.add(element instanceof Callable<?>
								? new CallableTracking((Callable<?>)element, callSiteId, this, CALLABLE_TASK) : element);
					}
					return list;
				}
			}
		}
		return col;
	}
	
	/**
	 * By precedence this means (activeCount > 0 and CONNECTION_POOL enabled) or a target whose
	 * class name starts with the fixed package prefix. The prefix test applies regardless of which
	 * types are enabled.
	 */
	private boolean isExcluded(ThreadState ts, Object target) {
		return ts.activeCount > 0 && enabledTypes[CONNECTION_POOL]
				|| (target != null && target.getClass().getName().startsWith("oracle.ucp"));  
	}

	/**
	 * Each exit handler below only lowers the current thread's depth and never takes it below
	 * zero. An entry handler that called enter must be matched by exactly one such exit.
	 */
	public void exitSubmitScope() {
		ThreadState ts = threadState.get();
		ts.exit();
	}

	/**
	 * Entry handler for ThreadPerTaskExecutor.invokeAll and invokeAny; exitTimerScope undoes its
	 * depth change.
	 */
	public Object trackCollectionForced(Object target, Collection col) {
		return doTrackCollection(target, col, true);
	}

	/**
	 * Entry handler for submit(Callable) and schedule(Callable) on generic executors, and also the
	 * target of trackSubmit; exitCallableScope undoes it.
	 */
	public Object trackCallable(Object target, Object callable) {
		return doTrackCallable(target, callable, false);
	}

	/**
	 * Wraps a single Callable under the same outermost-call, type and exclusion checks as
	 * doTrackCollection. An existing CallableTracking is passed through, so a task is never
	 * wrapped twice. Unlike the collection path it honours captureCallSites, and it sets dirty
	 * when the id comes back 0.
	 */
	@Nullable
	private Object doTrackCallable(Object target, Object callable,
			boolean forced) {
		ThreadState ts = threadState.get();
		if (ts.enter() && markRequested(CALLABLE_TASK)
				&& !isExcluded(ts, target)) {
			if (callable != null && !(callable instanceof CallableTracking) && (!forced || !threadPerTaskActive)) {
				int callSiteId = captureCallSiteId(true, captureCallSites, false, true);
				if (callSiteId != 0) {
					return new CallableTracking((Callable<?>)callable, callSiteId, this, CALLABLE_TASK);
				}
				dirty = true;
			}
		}
		return callable;
	}

	public void exitCallableScope() {
		ThreadState ts = threadState.get();
		ts.exit();
	}

	public Object trackCallableForced(Object target, Object callable) {
		return doTrackCallable(target, callable, true);
	}

	/**
	 * Exit handler for trackSubmit. It exits only when trackSubmit entered, i.e. when the target
	 * is not the virtual thread unparker, which keeps depth balanced.
	 */
	public void exitUnlessSentinel(Object unparker) {
		if (unparker != VirtualThreadHandles.unparker) {
			exitInvokeScope();
		}
	}

	/**
	 * Entry handler for ScheduledThreadPoolExecutor.schedule(Callable, ...). Scheduling by the
	 * virtual thread unparker passes through unwrapped and leaves depth untouched.
	 */
	public Object trackSubmit(Object unparker, Object runnable) {
		if (unparker != VirtualThreadHandles.unparker) {
			return trackCallable(unparker, runnable);
		}
		return runnable;
	}

	/**
	 * Entry handler for execute, submit(Runnable...), the generic schedule(Runnable...) and the
	 * fixed-rate and fixed-delay methods. These Runnables are gated by the CALLABLE_TASK slot, not
	 * RUNNABLE_TASK.
	 */
	public Object trackRunnable(Object target, Object runnable) {
		return trackRunnableTask(runnable, target, CALLABLE_TASK, captureCallSites, false);
	}
	
    public void exitInvokeScope() {
		ThreadState ts = threadState.get();
		ts.exit();
	}
	
	/**
	 * Entry handler for thread-per-task execute and submit(Runnable...); exitEventScope undoes it.
	 */
	public Object trackRunnableForced(Object target, Object runnable) {
		return trackRunnableTask(runnable, target, CALLABLE_TASK, captureCallSites, true);
	}

	/**
	 * Runs in the InvocationEvent constructor and stores the id keyed by the event. It never calls
	 * enter, so no exit is paired with it; an id of 0 stores nothing.
	 */
	public void recordCallSite(Object id) {
		if (markRequested(SCHEDULED_TASK)) {
			int callSiteId = captureCallSiteId(true, false, false, true);
			if (callSiteId != 0) {
				callSiteIds.put(id, callSiteId);
			}
		}
	}

	/**
	 * Runs on dispatch and always pushes one token. The token is null when there is no stored id,
	 * filtering is off or SCHEDULED_TASK is disabled, so unwindScope's pop always matches.
	 * Removing the id means a second dispatch of the same event registers nothing.
	 */
	public void releaseCallSite(Object oid) {
		Integer callSiteId;
		ThreadState ts = threadState.get();
		CallSiteToken token = null;
		if (oid != null && isEnabled(SCHEDULED_TASK) && (callSiteId = callSiteIds.remove(oid)) != null) {
			// The long returned by registerMethod becomes the token's id, which popThreadState
			// later hands to storeValue.
			long ctx = ts.baseState.registerMethod(callSiteId, RequestSpec.create(callSiteId, 0L, 0).toString(), SCHEDULED_TASK, false);
			token = new CallSiteToken(ctx);
		}
		ts.push(token);
	}

	public void exitScheduleScope() {
		ThreadState ts = threadState.get();
		ts.exit();
	}

	/**
	 * SWT entry handler. The target is null, and the exclusion test applies only to CALLABLE_TASK,
	 * so for FUTURE_TASK it is skipped. Call site capture is requested with false.
	 */
	public Object trackFuture(Object f) {
		return trackRunnableTask(f, null, FUTURE_TASK, false, false);
	}

	/**
	 * Entry handler for ForkJoinPool.execute. Tasks sent to the virtual thread default scheduler
	 * stay unwrapped and do not touch depth, matching exitScheduled.
	 */
	public Object trackScheduled(Object unparker, Object runnable) {
		if (unparker != VirtualThreadHandles.defaultScheduler) {
			return trackRunnableTask(runnable, unparker, CALLABLE_TASK, captureCallSites, false);
		}
		return runnable;
	}

	public void exitTimerScope() {
		ThreadState ts = threadState.get();
		ts.exit();
	}

	/**
	 * Entry handler for the Vert.x handler class. The key comes from the wrapper's type value, a
	 * token is pushed and depth is saved and zeroed; exitAndRestore undoes both.
	 */
	public void trackTypedRunnable(Object t) {
		recordTypeEntry(((FrameDataWrapper)t).__ejt_getType(), CALLABLE_TASK);
	}

	/**
	 * Entry handler for ScheduledThreadPoolExecutor.schedule(Runnable, ...). exitSubmitWrapper
	 * repeats the same unparker test, so enter and exit pair up.
	 */
	public Object trackSubmitWrapper(Object unparker, Object runnable) {
		if (unparker != VirtualThreadHandles.unparker) {
			return trackRunnable(unparker, runnable);
		}
		return runnable;
	}

	public void exitEventScope() {
		ThreadState ts = threadState.get();
		ts.exit();
	}

	/**
	 * Exit handler for releaseCallSite; it pops exactly the token that releaseCallSite pushed.
	 */
	public void unwindScope() {
		popThreadState();
	}

	public void exitFutureScope() {
		ThreadState ts = threadState.get();
		ts.exit();
	}

	/**
	 * Entry handler for the CompletableFuture run method. Saving and zeroing depth lets a submit
	 * inside the async body count as outermost and be wrapped. Example: depth 1 is pushed and set
	 * to 0, the inner submit's enter returns true, and restoreThreadDepth sets depth back to 1.
	 */
	public void resetThreadDepth() {
		if (MethodHooks.isFilteredEnabled()) {
			threadState.get().reset();
		}
	}

	public void restoreThreadDepth() {
		if (MethodHooks.isFilteredEnabled()) {
			threadState.get().restore();
		}
	}

	/**
	 * Exit handler for trackTypedRunnable.
	 */
	public void exitAndRestore() {
		unwindAndRestore();
	}

	/**
	 * Entry handler for Vert.x scheduleTimeout; the adapter wraps the Handler with the id. It
	 * calls no enter, skips handlers that are already FrameDataWrapper instances, and sets dirty
	 * when the id is 0.
	 */
	public Object trackRunnableAdapter(HandlerContext adapter, Object runnable) {
		if (markRequested(CALLABLE_TASK) && runnable != null && !(runnable instanceof FrameDataWrapper)) {
			int callSiteId = captureCallSiteId(true, captureCallSites, false, true);
			if (callSiteId != 0) {
				return adapter.wrapHandler(runnable, callSiteId);
			}
			dirty = true;
		}
		return runnable;
	}

	/**
	 * Exit handler for trackScheduled, using the same default scheduler test.
	 */
	public void exitScheduled(Object unparker) {
		if (unparker != VirtualThreadHandles.defaultScheduler) {
			ThreadState ts = threadState.get();
			ts.exit();
		}
	}
	
	/**
	 * Shared Runnable path. It returns a RunnableTracking with the id and type, or the task itself
	 * when the call is nested, the type is off, the task is null or already wrapped, the target is
	 * excluded (checked only for CALLABLE_TASK), or a forced call meets threadPerTaskActive. A
	 * zero id also returns the task itself and sets dirty.
	 */
	private Object trackRunnableTask(Object runnable, Object target,
			int type, boolean forceCallSites, boolean forced) {
		ThreadState ts = threadState.get();
		if (ts.enter() && markRequested(type) && runnable != null
				&& !(runnable instanceof RunnableTracking) 
				&& (type != CALLABLE_TASK || !isExcluded(ts, target))
				&& (!forced || !threadPerTaskActive)) {
			int callSiteId = captureCallSiteId(true, forceCallSites, false, true);
			if (callSiteId != 0) {
				return new RunnableTracking((Runnable)runnable, callSiteId, this, type);
			}
			dirty = true;
		}
		return runnable;
	}

	/**
	 * When type is enabled and key is nonzero, registers key under SCHEDULED_TASK whatever type
	 * was passed. It then pushes the token, or null otherwise, and saves and zeroes depth so that
	 * submits made by the handler body count as outermost.
	 */
	public void recordTypeEntry(int key, int type) {
		ThreadState ts = threadState.get();
	   	CallSiteToken token = null;
		if (isEnabled(type) && key != 0) {
			long ctx = ts.baseState.registerMethod(key, RequestSpec.create(key, 0L, 0).toString(), SCHEDULED_TASK, false);
			token = new CallSiteToken(ctx);
	   	}
	   	ts.push(token);
	   	ts.reset();
	}

	/**
	 * Pops the token, clearing its stored value, then restores the depth saved by recordTypeEntry.
	 */
	public void unwindAndRestore() {
		popThreadState().restore();
	}

	/**
	 * Exit handler for trackSubmitWrapper.
	 */
	public void exitSubmitWrapper(Object unparker) {
		if (unparker != VirtualThreadHandles.unparker) {
			exitTimerScope();
		}
	}

	/**
	 * The Vert.x scheduleTimeout entries are limited to the VERTX library scope and pass the
	 * Handler argument, not a Runnable. The handle, CompletableFuture run and InvocationEvent
	 * entries set no enter parameter indices.
	 */
	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
        // Flag combinations for the interceptions below
        final long baseFlags = 34359763200L;
        // Adds bit 0x10 to baseFlags; the fixed-rate and fixed-delay entries use this value alone.
        final long repeatingFlags = 0x10L | baseFlags;
        // Also sets 0x80000 and marks the generic Executor, ExecutorService and
        // ScheduledExecutorService entries. Dedicated-class entries use baseFlags, some with
        // 0x10000 added.
        final long executorFlags = repeatingFlags | 0x80000L;

        // The generic Executor, ExecutorService and ScheduledExecutorService entries list
        // ForkJoinPool, ThreadPerTaskExecutor or ScheduledThreadPoolExecutor after "|-". Those
        // classes have dedicated entries below with their own handlers. The wrapped argument index
        // is the task's position in the descriptor: 0 for execute, 1 for timerExec after its int,
        // and 5 for the last scheduleTimeout overload.
        // Each entry names the handler called on entry; its exit handler runs when the method
        // leaves: trackRunnable/exitInvokeScope, trackScheduled/exitScheduled,
        // trackRunnableForced/exitEventScope, trackCallable/exitCallableScope,
        // trackCallableForced/exitScheduleScope, trackCollection/exitSubmitScope,
        // trackCollectionForced/exitTimerScope, trackSubmitWrapper/exitSubmitWrapper,
        // trackSubmit/exitUnlessSentinel, trackTypedRunnable/exitAndRestore,
        // resetThreadDepth/restoreThreadDepth, releaseCallSite/unwindScope,
        // trackFuture/exitFutureScope; trackRunnableAdapter and recordCallSite enter nothing.
        return new InterceptionDefinition[]{
            new InterceptionDefinition("java/util/concurrent/Executor|-java.util.concurrent.ForkJoinPool,-java.util.concurrent.ThreadPerTaskExecutor", "execute", "(Ljava/lang/Runnable;)V", executorFlags)
                    .setTargetMethodName("trackRunnable").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ForkJoinPool", "execute", "(Ljava/lang/Runnable;)V", baseFlags | 0x10000L)
                    .setTargetMethodName("trackScheduled").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", "execute", "(Ljava/lang/Runnable;)V", baseFlags)
                    .setTargetMethodName("trackRunnableForced").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),

            new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", SUBMIT, "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", executorFlags)
                    .setTargetMethodName("trackCallable").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", SUBMIT, "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", executorFlags)
                    .setTargetMethodName("trackRunnable").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", SUBMIT, "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", executorFlags)
                    .setTargetMethodName("trackRunnable").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", INVOKE_ALL, "(Ljava/util/Collection;)Ljava/util/List;", executorFlags)
                    .setTargetMethodName("trackCollection").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", INVOKE_ALL, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;", executorFlags)
                    .setTargetMethodName("trackCollection").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", INVOKE_ANY, "(Ljava/util/Collection;)Ljava/lang/Object;", executorFlags)
                    .setTargetMethodName("trackCollection").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ExecutorService|-java.util.concurrent.ThreadPerTaskExecutor", INVOKE_ANY, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;", executorFlags)
                    .setTargetMethodName("trackCollection").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", SUBMIT, "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", baseFlags)
                    .setTargetMethodName("trackCallableForced").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", SUBMIT, "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", baseFlags)
                    .setTargetMethodName("trackRunnableForced").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", SUBMIT, "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", baseFlags)
                    .setTargetMethodName("trackRunnableForced").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", INVOKE_ALL, "(Ljava/util/Collection;)Ljava/util/List;", baseFlags)
                    .setTargetMethodName("trackCollectionForced").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", INVOKE_ALL, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;", baseFlags)
                    .setTargetMethodName("trackCollectionForced").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", INVOKE_ANY, "(Ljava/util/Collection;)Ljava/lang/Object;", baseFlags)
                    .setTargetMethodName("trackCollectionForced").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ThreadPerTaskExecutor", INVOKE_ANY, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;", baseFlags)
                    .setTargetMethodName("trackCollectionForced").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),

            new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService|-java.util.concurrent.ScheduledThreadPoolExecutor", SCHEDULE, "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", executorFlags)
                    .setTargetMethodName("trackRunnable").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService|-java.util.concurrent.ScheduledThreadPoolExecutor", SCHEDULE, "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", executorFlags)
                    .setTargetMethodName("trackCallable").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ScheduledThreadPoolExecutor", SCHEDULE, "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", baseFlags | 0x10000L)
                    .setTargetMethodName("trackSubmitWrapper").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ScheduledThreadPoolExecutor", SCHEDULE, "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", baseFlags | 0x10000L)
                    .setTargetMethodName("trackSubmit").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "scheduleAtFixedRate", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", repeatingFlags)
                    .setTargetMethodName("trackRunnable").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "scheduleWithFixedDelay", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", repeatingFlags)
                    .setTargetMethodName("trackRunnable").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),

            // Vert.x
            new InterceptionDefinition("io/vertx/core/impl/TaskQueue", "execute", "(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)V", baseFlags)
                    .setTargetMethodName("trackRunnable").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout", "(Lio/vertx/core/impl/ContextImpl;Lio/vertx/core/Handler;JZ)J", 14592L)
                    .setTargetMethodName("trackRunnableAdapter").setEnterParameterIndices(new int[]{1}).setFilterIndex(1).setScope(InstrumentedLibrary.VERTX),
            new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout", "(Lio/vertx/core/impl/ContextInternal;Lio/vertx/core/Handler;JZ)J", 14592L)
                    .setTargetMethodName("trackRunnableAdapter").setEnterParameterIndices(new int[]{1}).setFilterIndex(1).setScope(InstrumentedLibrary.VERTX),
            new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout", "(Lio/vertx/core/impl/ContextInternal;ZJLjava/util/concurrent/TimeUnit;ZLio/vertx/core/Handler;)J", 14592L)
                    .setTargetMethodName("trackRunnableAdapter").setEnterParameterIndices(new int[]{5}).setFilterIndex(5).setScope(InstrumentedLibrary.VERTX),
            new InterceptionDefinition(VERTX_HANDLER_CLASS, "handle", "(Ljava/lang/Object;)V", baseFlags)
                    .setTargetMethodName("trackTypedRunnable"),

            new InterceptionDefinition("java/util/concurrent/CompletableFuture$", "run", "()V", 1073766400L)
                    .setTargetMethodName("resetThreadDepth"),

            // AWT invocation events
            new InterceptionDefinition("java/awt/event/InvocationEvent", "<init>", "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Ljava/lang/Runnable;Z)V", 70656L)
                    .setTargetMethodName("recordCallSite"),
            new InterceptionDefinition("java/awt/event/InvocationEvent", "dispatch", "()V", 34359754752L)
                    .setTargetMethodName("releaseCallSite"),

            // SWT display
            new InterceptionDefinition("org/eclipse/swt/widgets/Display", "asyncExec", "(Ljava/lang/Runnable;)V", 16384L)
                    .setTargetMethodName("trackFuture").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("org/eclipse/swt/widgets/Display", "syncExec", "(Ljava/lang/Runnable;)V", 16384L)
                    .setTargetMethodName("trackFuture").setEnterParameterIndices(new int[]{0}).setFilterIndex(0),
            new InterceptionDefinition("org/eclipse/swt/widgets/Display", "timerExec", "(ILjava/lang/Runnable;)V", 16384L)
                    .setTargetMethodName("trackFuture").setEnterParameterIndices(new int[]{1}).setFilterIndex(1)
        };
    }

    /**
     * Maps each set ProbeVerbosity switch to one type and replaces the enabled set, keeping the
     * current configFlag and captureCallSites. For example, only isIncludeStack and
     * isIncludeCookies set gives [CALLABLE_TASK, CONNECTION_POOL], i.e. [2, 8]. A null config or
     * missing instance does nothing.
     */
    public static void applyTrackingConfig(ProbeVerbosity config) {
		ExecutorTracking theInstance = instance;
		if (config == null || theInstance == null) {
			return;
		}
		List<Integer> list = new ArrayList<Integer>();
	    if (config.isVerbose()) {
	    	list.add(THREAD);
	    }
	    if (config.isIncludeHeaders()) {
	    	list.add(THREAD_PER_TASK);
	    }
	    if (config.isIncludeThreads()) {
	    	list.add(EVENT_DISPATCH);
	    }
	    if (config.isIncludeStack()) {
	    	list.add(CALLABLE_TASK);
	    }
	    if (config.isIncludeLocals()) {
	    	list.add(SCHEDULED_TASK);
	    }
	    if (config.isIncludeArgs()) {
	    	list.add(FUTURE_TASK);
	    }
	    if (config.isIncludeReturn()) {
	    	list.add(ASYNC_CHANNEL);
	    }
	    if (config.isIncludeSqlFlag()) {
	    	list.add(FORK_JOIN);
	    }
	    if (config.isIncludeHttpBody()) {
	    	list.add(EXECUTOR_SERVICE);
	    }
	    if (config.isIncludeCookies()) {
	    	list.add(CONNECTION_POOL);
	    }
	    theInstance.applyTypes(list, true, theInstance.getTrackingState().configFlag, theInstance.captureCallSites);
    }
    
    /**
     * Replaces the enabled set while keeping the current flags; null types or no instance is a
     * no-op.
     */
    public static void applyTrackedTypes(List<Integer> types) {
		ExecutorTracking theInstance = instance;
		if (types == null || theInstance == null) {
			return;
		}
    	theInstance.applyTypes(types, true, theInstance.getTrackingState().configFlag, theInstance.captureCallSites);
    }
    
    /**
     * Like applyTrackedTypes, but it also replaces configFlag and captureCallSites.
     */
    public static void applyTrackedTypesWithFlags(List<Integer> types, boolean configFlag, boolean captureCallSites) {
    	ExecutorTracking theInstance = instance;
		if (types == null || theInstance == null) {
			return;
		}
    	theInstance.applyTypes(types, true, configFlag, captureCallSites);
    }

	/**
	 * Rebuilds enabledTypes from types and pushes each slot to its tracker, all under the
	 * enabledTypes monitor. Example: [2, 9] with the system property unset enables CALLABLE_TASK
	 * and THREAD_PER_TASK and sets threadPerTaskActive.
	 */
	private void applyTypes(List<Integer> types, boolean checkEnabled, boolean configFlag, boolean captureCallSites) {
		synchronized (enabledTypes) {
            // Returning here leaves configured, the arrays and the trackers untouched.
            // setConfiguration passes checkEnabled false so that clearing still happens.
            if (checkEnabled && !enabled) {
            	return;
            }
        	configured = true;
			// Filling first switches off types absent from the list, so an empty list disables
			// everything.
			Arrays.fill(enabledTypes, false);
			for (Integer type : types) {
				// Out-of-range entries are silently ignored, and duplicates are harmless.
				if (type >= 0 && type < enabledTypes.length) {
					enabledTypes[type] = true;
				}
			}
			threadPerTaskActive = !UNCONDITIONAL_THREAD_PER_TASK_TRACKING && enabledTypes[THREAD_PER_TASK];
			// Each tracker receives its slot's state, the shared requestedTypes array and the slot
			// index.
			executorsTracker.tracking(enabledTypes[ASYNC_CHANNEL], requestedTypes, ASYNC_CHANNEL);
			threadPerTaskTracker.tracking(enabledTypes[EVENT_DISPATCH], requestedTypes, EVENT_DISPATCH);
			callableTracker.tracking(enabledTypes[EXECUTOR_SERVICE], requestedTypes, EXECUTOR_SERVICE);
			completableFutureTracker.tracking(enabledTypes[EXECUTOR_SERVICE], requestedTypes, EXECUTOR_SERVICE);
			swtTracker.tracking(enabledTypes[EXECUTOR_SERVICE], requestedTypes, EXECUTOR_SERVICE);
			forkJoinTracker.tracking(enabledTypes[FORK_JOIN], requestedTypes, FORK_JOIN);
        	timerTracker.tracking(enabledTypes[THREAD], requestedTypes, THREAD);
    		eventTracker.tracking(enabledTypes[THREAD_PER_TASK], requestedTypes, THREAD_PER_TASK);
    		trackingState.tracking(enabledTypes[CONNECTION_POOL], requestedTypes, CONNECTION_POOL);
			trackingState.configFlag = configFlag;
			this.captureCallSites = captureCallSites;
	    }
	}

	/**
	 * After the superclass applies the configuration, a DISABLED state clears all types and flags.
	 * Otherwise an ExecutorConfig is applied unless keepExisting is set and a configuration has
	 * already been applied.
	 */
	@Override
	public void setConfiguration(ClassNames config,
			ProbeState probeState, boolean keepExisting) {
		super.setConfiguration(config, probeState, keepExisting);
		synchronized (enabledTypes) {
			if (probeState == ProbeState.DISABLED) {
				// checkEnabled false makes the clear run even when the probe's enabled flag is
				// off.
				applyTypes(Collections.<Integer>emptyList(), false, false, false);
			}
			else if (!keepExisting || !configured) {
				if (config instanceof ExecutorConfig) {
					ExecutorConfig c = (ExecutorConfig)config;
					// This re-enters the enabledTypes monitor already held here, which Java
					// monitors allow. It acts on the static instance rather than this. Configs
					// that are not ExecutorConfig leave the types unchanged.
					applyTrackedTypesWithFlags(c.getTypes(), c.isConfigFlag(), c.isCaptureCallSites());
				}
			}
		}
	}
    
    /**
     * Writes the enabled type list, then the requested type list, then five booleans: configFlag,
     * anyExcluded, captureCallSites, dirty, and anyDetected. Requires an instance.
     */
    public static void writeState(DataOutput os) throws IOException {
		writeTypeFlags(os, enabledTypes);
		writeTypeFlags(os, requestedTypes);
		os.writeBoolean(instance.getTrackingState().configFlag);
		boolean anyExcluded = instance.getTrackingState().anyExcluded;
		os.writeBoolean(anyExcluded);
		os.writeBoolean(instance.captureCallSites);
		os.writeBoolean(instance.dirty);
		// anyDetected is reported only when nothing was excluded.
		os.writeBoolean(!anyExcluded && instance.getTrackingState().anyDetected);
	}

	/**
	 * Writes true followed by the index for each set flag, then a final false as terminator.
	 * Example: [false, true, false, true] is written as true, 1, true, 3, false.
	 */
	protected static void writeTypeFlags(DataOutput os, boolean[] flags)
			throws IOException {
		for (int i = 0; i < flags.length; ++i) {
			if (flags[i]) {
				os.writeBoolean(true);
				os.writeInt(i);
			}
		}
		os.writeBoolean(false);
	}

	/**
	 * Entry on a ThreadState's pending stack. The private constructor, used by releaseCallSite and
	 * recordTypeEntry, leaves callSite null.
	 */
	static class CallSiteToken {
		final long callSiteId;
		final TrackingState.CallSite callSite;

		private CallSiteToken(long callSiteId) {
			this.callSiteId = callSiteId;
			callSite = null;
		}

		CallSiteToken(long callSiteId, @NotNull TrackingState.CallSite callSite) {
			this.callSiteId = callSiteId;
			this.callSite = callSite;
		}
	}

	static class ThreadState {
		/**
		 * Number of intercepted entry calls currently open on this thread; 0 means the next enter
		 * is the outermost.
		 */
		int depth;
		ProbeBackend baseState;
		long startNanos;
		/**
		 * LIFO stack that may hold null placeholders, so every push has a matching pop.
		 */
		ArrayList<CallSiteToken> pendingTokens;
		/**
		 * Depths saved by reset and taken back by restore, allowing nested save and restore pairs.
		 */
		Accumulator depthStack;
		/**
		 * Read by isExcluded; this class never changes it.
		 */
		public int activeCount;
		public int markerCount;

		ThreadState() {
			// The backend and start time are captured on whichever thread first creates this
			// state.
			baseState = ProviderRegistry.getCurrent();
			startNanos = baseState.currentTimeNanos();
			pendingTokens = new ArrayList<CallSiteToken>(2);
			depthStack = new ArrayAccumulator(5);
		}

		public void push(CallSiteToken token) {
			pendingTokens.add(token);
		}

		public CallSiteToken pop() {
			int i = pendingTokens.size();
			if (i == 0) {
				return null;
			}
			return pendingTokens.remove(i - 1);
		}

		/**
		 * Post-increment: returns true only when depth was 0, and always increments. Example: an
		 * outer submit moves depth 0 to 1 and gets true; a submit nested inside it moves 1 to 2
		 * and gets false.
		 */
		public boolean enter() {
			return depth++ == 0;
		}

		public void exit() {
			// The floor at zero keeps an unmatched exit from driving depth negative.
			if (depth > 0) {
				--depth;
			}
		}

		public void reset() {
			// Saves the current depth before zeroing it, so restore can return to it after the
			// nested scope.
			depthStack.push(depth);
			depth = 0;
		}

		public void restore() {
			// Takes the depth back from depthStack; the current depth is passed to pop.
			depth = (int) depthStack.pop(depth);
		}
	}

	/**
	 * Virtual thread internals, looked up reflectively.
	 */
	public static class VirtualThreadHandles {		
		/**
		 * Static fields of java.lang.VirtualThread, read once. They stay null below Java 19 or
		 * when the lookup fails, and then the unparker and scheduler comparisons never match a
		 * non-null target, so every target is tracked.
		 */
		private final static Object unparker;
		private final static Object defaultScheduler;

		static {
			Object unparkerTemp = null;
			Object schedulerTemp = null;
			if (JavaVersion.majorVersion >= 19) {
				// Each field has its own try, so one failing lookup still lets the other succeed.
				// A failure prints its stack trace and leaves that field null.
				try {
					Field field = Class.forName("java.lang.VirtualThread").getDeclaredField("UNPARKER");
					Reflect.makeAccessible(field);
					unparkerTemp = field.get(null);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				try {
					Field field = Class.forName("java.lang.VirtualThread").getDeclaredField("DEFAULT_SCHEDULER");
					Reflect.makeAccessible(field);
					schedulerTemp = field.get(null);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
			// Locals are used because a static final must be assigned exactly once, even on the
			// failure paths.
			unparker = unparkerTemp;
			defaultScheduler = schedulerTemp;
		}
	}
}
