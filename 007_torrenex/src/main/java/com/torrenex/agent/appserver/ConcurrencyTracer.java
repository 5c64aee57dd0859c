/*
 * Carries a TimedReference from an object handed off for later execution to the thread that later
 * runs it. Hand-off callbacks store the reference for the task object in the shared entryMap.
 * onFinish, onCall and onInvoke take it back through track and push a TimedEntry on the thread's
 * ThreadState, and endStart, endFinish or exitFinish pops it and tags the current CallStack.
 * Hand-off callbacks that call ThreadState.enter act only at depth zero, and the exit callbacks
 * lower the depth again. Probe switches sit in enabledFlags, and the static configuration entry
 * points do nothing until create has stored the instance.
 */
package com.torrenex.agent.appserver;

import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.core.CallStack;
import com.torrenex.agent.core.CallTracer;
import com.torrenex.agent.probe.ProbeFlags;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probe3.ProbeControl.TimedReference;
import com.torrenex.agent.core.probe.annotation.JavaType;
import com.torrenex.agent.core.probe.spec.Instrumented;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.core.probe.spec.MethodSpec;
import com.torrenex.agent.probes.RmiProbe;
import com.torrenex.agent.probes.ServletProbe;
import com.torrenex.agent.probes.WebServiceProbe;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.core.util.collections.SynchronizedMap;
import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Instrumented(methods = {@MethodSpec(name = "start", flags = 6144),
        @MethodSpec(name = "run", flags = 16384, returnType = JavaType.VOID)})
public class ConcurrencyTracer extends AbstractInterceptor {
    // Written by create and read by applyConfig and applyProbes, which return early while it is
    // still null; volatile so another thread sees the newly created tracer.
    private static volatile ConcurrencyTracer instance;

    private static final String SUBMIT_NAME = "submit";
    private static final String INVOKE_ALL_NAME = "invokeAll";
    private static final String INVOKE_ANY_NAME = "invokeAny";
    private static final String SCHEDULE_NAME = "schedule";

    // Probe ids are indexes into enabledFlags, whose length of 8 limits them to 0..7; FLAG_START
    // and FLAG_RUN share index 1.
    public static final int FLAG_NONE = 0;
    public static final int FLAG_START = 1;
    public static final int FLAG_RUN = 1;
    public static final int FLAG_SUBMIT = 2;
    public static final int FLAG_SCHEDULE = 3;
    public static final int FLAG_INVOKE_ALL = 4;
    public static final int FLAG_INVOKE_ANY = 5;
    public static final int FLAG_DISPATCH = 6;
    public static final int FLAG_REPEAT = 7;

    private final RmiProbe executorProbe;
    private final WebServiceProbe runnableProbe;
    private final ServletProbe futureProbe;
    private final ContextPropagationHook swtProbe;

    // Keyed by the task object and shared by every tracer; each lookup, insert and removal
    // synchronizes on the map itself, so a get followed by a put or remove is one atomic step
    // across threads.
    private static final SynchronizedMap<Object, TimedReference> entryMap = new SynchronizedMap<Object, TimedReference>();
    // Weak keys let a class be unloaded even though it was recorded here; Guava's weakKeys maps
    // also compare keys by identity.
    private static final Map<Class, Boolean> instrumentedClasses = new MapMaker().weakKeys().makeMap();

    // Also the lock for setEnabledProbes and configure, so a probe list is never applied half-way
    // while configure reads configured.
    private final boolean[] enabledFlags = new boolean[8];
    // Set by the first setEnabledProbes; from then on configure reapplies the settings' ids only
    // when a switch is turned off.
    private boolean configured = false;
    private boolean everEnabled = false;
    private boolean ready = false;

    // Per-thread nesting depth and the stack of pending entries
    private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
            protected ThreadState createState() {
                return new ThreadState();
            }
            // Each thread gets its own fresh ThreadState the first time threadState.get() runs on
            // it.
            @Override
            protected ThreadState initialValue() {
                return createState();
            }
    };

    // getOrCreate passes true when no entry is stored yet for the instance and false when one
    // already exists.
    private interface EntryFactory {
        TimedReference create(boolean applyConfig);
    }

    private static class ThreadState {
        int depth;
        ArrayList<TimedEntry> entries = new ArrayList<TimedEntry>(2);
        /**
         * Linear scan that skips the null placeholders pushed by track; track compares the id
         * against the reference's getDepth().
         */
        public boolean containsProbe(int id) {
            for (int i=0;i<entries.size();i++) {
                TimedEntry entry = entries.get(i);
                if (entry != null) {
                    if (entry.probeId == id) {
                        return true;
                    }
                }
            }
            return false;
        }
        public void push(TimedEntry entry) {
            entries.add(entry);
        }
        /**
         * Returns null on an empty stack, so an end callback with no earlier push does nothing.
         */
        public TimedEntry pop() {
            final int size = entries.size();
            if (size == 0) {
                return null;
            }
            return entries.remove(size - 1);
        }
        // True only for the outermost call on this thread
        public boolean enter() {
            // Post-increment: depth 0 returns true and becomes 1; a nested call sees 1, returns
            // false and leaves depth 2. The count rises even when false is returned.
            return depth++ == 0;
        }
        public void exit() {
            // The guard keeps depth at zero when exit runs more often than enter.
            if (depth > 0) {
                depth--;
            }
        }
    }

    private static class TimedEntry {
        /**
         * Holds the id returned by CallStack.idOfName, which flushPending later passes to
         * tagObject.
         */
        long startTime;
        int probeId;
        private TimedEntry(long startTime, int probeId) {
            this.startTime = startTime;
            this.probeId = probeId;
        }
    }

    // Marks a newly obtained reference with depth 1; used only by onStart.
    private static final EntryFactory enterFactory = new EntryFactory() {
        public TimedReference create(boolean applyConfig) {
            TimedReference entry = currentEntry(applyConfig);
            if (entry != null) {
                entry.setDepth(1);
            }
            return entry;
        }
    };

    private static final EntryFactory lookupFactory = new EntryFactory() {
        public TimedReference create(boolean applyConfig) {
            return currentEntry(applyConfig);
        }
    };

    // Invalidates the reference before it is stored; used by trackSimple when retain is true.
    private static final EntryFactory leaveFactory = new EntryFactory() {
        public TimedReference create(boolean applyConfig) {
            TimedReference entry = currentEntry(applyConfig);
            if (entry != null) {
                entry.invalidate();
            }
            return entry;
        }
    };

    // Replaces any earlier instance, so the static configuration methods always act on the tracer
    // made last.
    public static ConcurrencyTracer create(RmiProbe executorProbe, WebServiceProbe runnableProbe, ServletProbe futureProbe, ContextPropagationHook swtProbe) {
        instance = new ConcurrencyTracer(executorProbe, runnableProbe, futureProbe, swtProbe);
        return instance;
    }

    private ConcurrencyTracer(RmiProbe executorProbe, WebServiceProbe runnableProbe, ServletProbe futureProbe, ContextPropagationHook swtProbe) {
        this.executorProbe = executorProbe;
        this.runnableProbe = runnableProbe;
        this.futureProbe = futureProbe;
        this.swtProbe = swtProbe;
    }

    public void onStart(Class clazz, Object instance) {
        if (isEnabled(FLAG_START)) {
            getOrCreate(instance, enterFactory, null, true);
        }
    }

    public void onFinish(Class clazz, Object instance) {
        // Takes the stored entry when any of the submit, start or invoke-all switches is on, with
        // the depth check.
        track(instance, isEnabled(FLAG_SUBMIT) || isEnabled(FLAG_START) || isEnabled(FLAG_INVOKE_ALL), true);
    }

    public void endStart(Class clazz) {
        // Pops the entry that the matching track call pushed on this thread.
        flushPending();
    }

    public void onCall(Class clazz, Object instance) {
        track(instance, isEnabled(FLAG_SUBMIT), true);
    }

    public void endFinish(Class clazz) {
        flushPending();
    }

    private static TimedReference currentEntry(boolean applyConfig) {
        return ProbeControl.a(CallStack.getCurrent().threadId, applyConfig);
    }

    // Both the global CallTracer switch and the probe's own flag must be on; probeId must lie in
    // 0..7.
    private boolean isEnabled(int probeId) {
        return CallTracer.isEnabled() && enabledFlags[probeId];
    }

    // Always pushes exactly once, null when nothing is recorded, so each later flushPending pops
    // the item pushed by its own call. For example, if the taken reference has depth 3 and the
    // stack already holds an entry with probe id 3 while checkDepth is true, null is pushed
    // instead of a second entry.
    private void track(Object instance, boolean retainEntry, boolean checkDepth) {
        final ThreadState state = threadState.get();
        TimedEntry entry = null;
        if (retainEntry) {
            final TimedReference taken = takeEntry(instance);
            if (taken != null) {
                if (!checkDepth || !state.containsProbe(taken.getDepth())) {
                    long id = CallStack.getCurrent().idOfName(taken.toString());
                    entry = new TimedEntry(id, taken.getDepth());
                }
            }
        }
        state.push(entry);
    }

    // A null pop (placeholder or empty stack) tags nothing.
    private void flushPending() {
        final ThreadState state = threadState.get();
        final TimedEntry entry = state.pop();
        if (entry != null) {
            long id = entry.startTime;
            CallStack.getCurrent().tagObject(id, null);
        }
    }

    // Returns the given or newly created entry, not the one already stored for the instance
    private TimedReference getOrCreate(Object instance, EntryFactory factory, TimedReference entry, boolean registerInstance) {
        TimedReference timedReference;
        synchronized (entryMap) {
            timedReference = entryMap.get(instance);
            if (timedReference != null) {
                if (entry == null) {
                    entry = factory.create(false);
                }
                if (timedReference.equals(entry)) {
                    timedReference.retain();
                }
            } else {
                if (entry == null) {
                    entry = factory.create(true);
                }
                if (entry != null) {
                    entryMap.put(instance, entry);
                }
            }
        }
        // Runs outside the map lock.
        if (registerInstance) {
            registerClass(instance);
        }
        return entry;
    }

    // Stops adding classes once everEnabled is set. java.lang.Thread is recorded but never
    // instrumented.
    private void registerClass(Object instance) {
        // Each class is passed to AgentControl.a at most once, since it is recorded before the
        // call.
        if (!everEnabled) {
            Class clazz = instance.getClass();
            if (!instrumentedClasses.containsKey(clazz)) {
                instrumentedClasses.put(clazz, Boolean.TRUE);
                if (!clazz.getName().equals("java.lang.Thread")) {
                    AgentControl.a(clazz);
                }
            }
        }
    }

    // Each take calls release on the stored reference; when release returns true the mapping is
    // dropped. The reference is returned even after removal, and a null instance yields null.
    public static TimedReference takeEntry(Object instance) {
        if (instance == null) {
            return null;
        }
        TimedReference entry;
        synchronized (entryMap) {
            entry = entryMap.get(instance);
            if (entry != null) {
                if (entry.release()) {
                    entryMap.remove(instance);
                }
            }
        }
        return entry;
    }

    // Only the outermost call on this thread records, and only with the submit switch on; an empty
    // collection records nothing. The entry is carried from one element to the next.
    public void onInvokeMany(Class clazz, Object instance, Collection vector) {
        ThreadState state = threadState.get();
        if (state.enter()) {
            if (isEnabled(FLAG_SUBMIT)) {
                TimedReference entry = null;
                final Iterator iterator = vector.iterator();
                while (iterator.hasNext()) {
                    entry = getOrCreate(iterator.next(), lookupFactory, entry, true);
                }
            }
        }
    }

    // Lowers the depth raised by enter; the other exit callbacks below do the same, so enter and
    // exit calls must pair on one thread.
    public void exitSubmit(Class clazz) {
        threadState.get().exit();
    }

    public void onSubmitted(Class clazz, Object instance, Object result) {
        // retain true selects leaveFactory, so the stored reference is invalidated; the two End
        // callbacks below use lookupFactory instead.
        trackSimple(result, true);
    }

    public void exitInvokeAll(Class clazz) {
        threadState.get().exit();
    }

    public void onSubmittedEnd(Class clazz, Object instance, Object result) {
        trackSimple(result, false);
    }

    public void exitInvokeAny(Class clazz) {
        threadState.get().exit();
    }

    public void onInvoke(Class clazz, Object instance) {
        // Gated by the schedule switch and skips the depth check, so the same probe id may be
        // pushed again.
        track(instance, isEnabled(FLAG_SCHEDULE), false);
    }

    // Keys the entry on the runnable argument rather than on the receiver, gated by the invoke-all
    // switch.
    public void onAsyncExec(Class clazz, Object instance, Object runnable) {
        ThreadState state = threadState.get();
        if (state.enter()) {
            if (isEnabled(FLAG_INVOKE_ALL)) {
                getOrCreate(runnable, lookupFactory, null, true);
            }
        }
    }

    public void exitSchedule(Class clazz) {
        threadState.get().exit();
    }

    public void exitRepeat(Class clazz) {
        threadState.get().exit();
    }

    public void onScheduledEnd(Class clazz, Object instance, Object result) {
        trackSimple(result, false);
    }

    public void exitFinish(Class clazz) {
        flushPending();
    }

    public void onInvokeEnd(Class clazz, Object instance, Object result) {
        trackSimple(result, false);
    }

    // Stores without the depth count and without class registration.
    public void onSchedule(Class clazz, Object instance) {
        if (isEnabled(FLAG_SCHEDULE)) {
            getOrCreate(instance, lookupFactory, null, false);
        }
    }

    public void exitDispatch(Class clazz) {
        threadState.get().exit();
    }

    // Gated by the submit switch for every caller, whichever end callback invokes it.
    private void trackSimple(Object instance, boolean retain) {
        ThreadState state = threadState.get();
        if (state.enter()) {
            if (isEnabled(FLAG_SUBMIT)) {
                getOrCreate(instance, retain ? leaveFactory : lookupFactory, null, true);
            }
        }
    }

    @Override
    public InterceptionMethod[] openScope() {
        final int m = 0x6110;
        return new InterceptionMethod[] {
                new BytecodeHook("run", "()V", 24582).withMethod("run"),
                new BytecodeHook("call", "()Ljava/lang/Object;", 24838).withMethod("call"),
                new BytecodeHook("java/util/concurrent/Executor", "execute", "(Ljava/lang/Runnable;)V", m | 0x10).withMethod("execute").withArgs(new int[]{0}),

                new BytecodeHook("java/util/concurrent/ExecutorService", SUBMIT_NAME, "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", m | 0x10).withMethod("submit").withArgs(new int[]{0}),
                new BytecodeHook("java/util/concurrent/ExecutorService", SUBMIT_NAME, "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", m | 0x10).withMethod("submit").withArgs(new int[]{0}),
                new BytecodeHook("java/util/concurrent/ExecutorService", SUBMIT_NAME, "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", m | 0x10).withMethod("submit").withArgs(new int[]{0}),

                new BytecodeHook("java/util/concurrent/ExecutorService", INVOKE_ALL_NAME, "(Ljava/util/Collection;)Ljava/util/List;", m | 0x10).withMethod("invokeMany").withArgs(new int[]{0}),
                new BytecodeHook("java/util/concurrent/ExecutorService", INVOKE_ALL_NAME, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;", m | 0x10).withMethod("invokeMany").withArgs(new int[]{0}),

                new BytecodeHook("java/util/concurrent/ExecutorService", INVOKE_ANY_NAME, "(Ljava/util/Collection;)Ljava/lang/Object;", m | 0x10).withMethod("invokeMany").withArgs(new int[]{0}),
                new BytecodeHook("java/util/concurrent/ExecutorService", INVOKE_ANY_NAME, "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;", m | 0x10).withMethod("invokeMany").withArgs(new int[]{0}),

                new BytecodeHook("java/util/concurrent/ScheduledExecutorService", SCHEDULE_NAME, "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", m | 0x10).withMethod(SCHEDULE_NAME).withArgs(new int[]{0}),
                new BytecodeHook("java/util/concurrent/ScheduledExecutorService", SCHEDULE_NAME, "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", m | 0x10).withMethod(SCHEDULE_NAME).withArgs(new int[]{0}),
                new BytecodeHook("java/util/concurrent/ScheduledExecutorService", "scheduleAtFixedRate", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", m | 0x10).withMethod("repeat").withArgs(new int[]{0}),
                new BytecodeHook("java/util/concurrent/ScheduledExecutorService", "scheduleWithFixedDelay", "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;", m | 0x10).withMethod("repeat").withArgs(new int[]{0}),

                new BytecodeHook("java/awt/event/InvocationEvent", "<init>", "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Z)V", 70656).withMethod("initInvocationEvent"),
                new BytecodeHook("java/awt/event/InvocationEvent", "dispatch", "()V", 16384).withMethod("dispatchInvocationEvent"),

                new BytecodeHook("org/eclipse/swt/widgets/Display", "asyncExec", "(Ljava/lang/Runnable;)V", 16384).withMethod("displayExec").withArgs(new int[]{0}),
                new BytecodeHook("org/eclipse/swt/widgets/Display", "syncExec", "(Ljava/lang/Runnable;)V", 16384).withMethod("displayExec").withArgs(new int[]{0})
        };
    }

    // Rebuilds the whole set, so a bit that is off disables its probe; for example only the second
    // and sixth bits set give ids [2, 6].
    public static void applyConfig(ProbeFlags flags) {
        final ConcurrencyTracer instance = ConcurrencyTracer.instance;
        if (flags == null || instance == null) {
            return;
        }
        List<Integer> probes = new ArrayList<Integer>();
        if (flags.isFirst()) {
            probes.add(Integer.valueOf(FLAG_START));
        }
        if (flags.isSecond()) {
            probes.add(Integer.valueOf(FLAG_SUBMIT));
        }
        if (flags.isThird()) {
            probes.add(Integer.valueOf(FLAG_SCHEDULE));
        }
        if (flags.isFourth()) {
            probes.add(Integer.valueOf(FLAG_INVOKE_ALL));
        }
        if (flags.isFifth()) {
            probes.add(Integer.valueOf(FLAG_INVOKE_ANY));
        }
        if (flags.isSixth()) {
            probes.add(Integer.valueOf(FLAG_DISPATCH));
        }
        if (flags.isSeventh()) {
            probes.add(Integer.valueOf(FLAG_REPEAT));
        }
        instance.setEnabledProbes(probes);
    }

    public static void applyProbes(List<Integer> probeIds) {
        final ConcurrencyTracer instance = ConcurrencyTracer.instance;
        if (probeIds == null || instance == null) {
            return;
        }
        instance.setEnabledProbes(probeIds);
    }

    // Clears every flag first and silently ignores ids outside 0..7, so [2, 9, -1] enables only
    // index 2. The four probes then follow single flags: executorProbe the invoke-any one,
    // runnableProbe and futureProbe the repeat one, swtProbe the dispatch one.
    private void setEnabledProbes(List<Integer> probeIds) {
        synchronized (enabledFlags) {
            configured = true;
            for (int i=0;i<enabledFlags.length;i++) {
                enabledFlags[i] = false;
            }
            for (Integer i : probeIds) {
                if (i >= 0 && i < enabledFlags.length) {
                    enabledFlags[i] = true;
                }
            }
            executorProbe.setEnabled(enabledFlags[FLAG_INVOKE_ANY]);
            runnableProbe.setEnabled(enabledFlags[FLAG_REPEAT]);
            futureProbe.setEnabled(enabledFlags[FLAG_REPEAT]);
            swtProbe.setEnabled(enabledFlags[FLAG_DISPATCH]);
        }
    }

    @Override
    public void configure(ConfigurableProbe probe, ProbeState field, boolean value) {
        // The superclass is updated before this class reacts to the change.
        super.configure(probe, field, value);
        // Once true, everEnabled is never reset, and class registration stays off from then on.
        if (field == ProbeState.ENABLED && value) {
            everEnabled = true;
        }

        synchronized (enabledFlags) {
            // Settings are reapplied on any turn-off, or before the first configuration; the
            // nested lock taken in setEnabledProbes is the same monitor, and Java monitors are
            // reentrant.
            if (!value || !configured) {
                if (probe instanceof ProbeSettings) {
                    final ProbeSettings settings = (ProbeSettings) probe;
                    final List<Integer> probeIds = settings.getProbeIds();
                    applyProbes(probeIds);
                }
            }
        }
    }
}
