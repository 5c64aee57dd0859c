/*
 * Tracks per-symbol hotspot values and records the call-frame events and sample entries reported
 * to it, then serializes them into data streams on request. Symbols map to TrackedValue instances
 * in a weak-keyed map, and live values also sit in an id-keyed hotspot map. attachTo routes frame
 * events by kind: enters and exits update the hotspot map and the overflow queue, and data events
 * feed slots and counters. Buffers, overflow queue, id assignment and histograms share one lock,
 * while metric requests share the pendingRequests monitor. applyState with enabled true must run
 * before events are kept, because it creates the buffers; writeData and writeState later drain
 * them, optionally clearing as they go.
 */
package com.torrenex.agent.cache;

import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.core.CallStack;
import com.torrenex.agent.core.CallTracer;
import com.torrenex.agent.core.InstrumentationHook;
import com.torrenex.agent.probe.ControlSource;
import com.torrenex.agent.probe.MeasurementUnit;
import com.torrenex.agent.probe2.Arguments;
import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.probe2.StackHandler;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.AbstractProbe;
import com.torrenex.agent.probe3.ClassTypeRegistry;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probe3.ProbeRecord;
import com.torrenex.agent.probe3.SampleListener;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.engine.entry.SampledEvent;
import com.torrenex.agent.core.probe3.tracking.CallFrame;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.core.telemetry.data.ValueType;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.core.engine.telemetry.DescriptorHeader;
import com.torrenex.agent.telemetry.model.EntryList;
import com.torrenex.agent.core.probe3.telemetry.TrackedValue;
import com.torrenex.agent.core.engine.telemetry.MetricSeries;
import com.torrenex.agent.telemetry.model.TelemetryDescriptor;
import com.torrenex.agent.core.engine.telemetry.TelemetryIndexes.RateIndex;
import com.torrenex.agent.core.engine.telemetry.TelemetryIndexes.RatioIndex;
import com.torrenex.agent.core.engine.telemetry.TelemetryIndexes.TimeIndex;
import com.torrenex.agent.telemetry.model.ThreadEventBuffer;
import com.torrenex.agent.core.util.collections.RingBuffer;
import com.google.common.collect.MapMaker;
import com.torrenex.agent.base.util.collections.primitive.IntIntHashMap;
import com.torrenex.agent.base.util.collections.primitive.IntIntMap;
import com.torrenex.agent.core.util.collections.primitive.SampleHistogram;
import com.torrenex.agent.util.collections.longs.LongArrayList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class HotspotRecorder extends CalleeBackend {
    /**
     * Read once when the class loads, with a default of 10000; store trims the sample map whenever
     * its size grows past this value.
     */
    public static final int MAX_PAYLOAD_HOTSPOTS = Integer.getInteger("jprofiler.maximumPayloadHotspots", 10000);

    /**
     * Keyed by TrackedValue id; an enter frame or a findInternal rebinding puts a value here, and
     * an exit frame removes it and moves it to overflowQueue.
     */
    protected final Map<Integer, TrackedValue> hotspots;
    /**
     * Guards id assignment, the three event buffers, the active and session flags in applyState,
     * sample trimming and histogram updates.
     */
    private final Object lock = new Object() {
    };

    /**
     * Capacity used when buffers are created and when setInterval resizes them; setFrozen resets
     * it to 0.
     */
    private int interval = ProbeControl.getPerThreadEventCap();
    private boolean frozen;
    private boolean recordingOn;
    private boolean collectTiming;

    /**
     * active gates attachTo, sample and applyPending, while sessionEnabled decides whether frame
     * events are buffered at all.
     */
    private boolean active = false;
    private boolean sessionEnabled = false;
    /**
     * Both start false because they copy the two fields above; applyState raises them and
     * writeFlags reports and then lowers them.
     */
    private boolean dirty = active;
    private boolean resetPending = sessionEnabled;

    /**
     * One histogram per configured count, created when recording first becomes active with a
     * hidden config and filled once per updateSlots call.
     */
    protected SampleHistogram[] slots;
    private int[] intValues;
    private long[] longValues;

    /**
     * Allocated only for a hidden config with a positive count; attachTo adds to them per event
     * and updateSlots drains each index with getAndSet, so every value is counted in exactly one
     * interval.
     */
    private AtomicIntegerArray countArray;
    private AtomicIntegerArray sumArray;
    private AtomicIntegerArray sumSquaresArray;

    /**
     * Written first by writeState; applyPending sets it only while the first histogram is still
     * empty, and a significant write resets it to 0.
     */
    protected int pendingSlot;
    /**
     * Incremented only under lock, so each TrackedValue created by findInternal gets its own id
     * starting at 1.
     */
    private int nextId = 1;
    /**
     * Weak keys let an entry disappear once its symbol is no longer referenced elsewhere; release
     * maps symbols to NONE instead of removing them.
     */
    private Map<Object, TrackedValue> idMap = new MapMaker()
        .weakKeys().makeMap();
    /**
     * Used as a canonical set: the value is the first stored instance, and later equal entries are
     * merged into it.
     */
    private ConcurrentHashMap<BaseEntry, BaseEntry> samples = new ConcurrentHashMap<BaseEntry, BaseEntry>();
    private boolean forceSnapshot;
    /**
     * Volatile and copied to a local in store so that clearPathMap running concurrently cannot
     * null it between the check and the use.
     */
    private volatile ConcurrentHashMap<String, ProbeRecord> pathMap;

    private boolean optionF;
    private boolean optionG;

    /**
     * primaryBuffer receives events through absorb and secondaryBuffer receives enter and exit
     * frames; together with overflowQueue they stay null until applyState enables recording, and
     * reset nulls them again.
     */
    protected EntryList primaryBuffer;
    protected EntryList secondaryBuffer;
    protected RingBuffer<TrackedValue> overflowQueue;

    /**
     * Its monitor also guards completedRequests and the clearing of the three counter indexes in
     * reset.
     */
    private final Map<com.torrenex.agent.telemetry.model.ProbeRecord, MetricSeries> pendingRequests = new HashMap<com.torrenex.agent.telemetry.model.ProbeRecord, MetricSeries>();
    protected List<MetricSeries> completedRequests = new ArrayList<MetricSeries>();
    /**
     * Each index holds the MetricSeries that setRequest registers for its source kind; record
     * feeds timeCounters and attachTo feeds the rate and ratio indexes.
     */
    private TimeIndex timeCounters = new TimeIndex();
    private RateIndex rateCounters = new RateIndex();
    private RatioIndex ratioCounters = new RatioIndex();
    private CreationInfoProvider creationInfo;

    /**
     * Uses a ConcurrentHashMap for hotspots because attachTo, findInternal and sample touch it
     * from several threads.
     */
    public HotspotRecorder(ConfigProvider interceptor, ChartDescriptor config, CalleeProbe callee) {
        this(interceptor, config, callee, new ConcurrentHashMap<Integer, TrackedValue>());
    }

    /**
     * Lets a subclass supply its own hotspot map.
     */
    protected HotspotRecorder(ConfigProvider interceptor, ChartDescriptor config, CalleeProbe callee,
            Map<Integer, TrackedValue> hotspots) {
        super(interceptor, config, callee);
        // The creation-info provider comes from the interceptor when it is an AbstractInterceptor;
        // otherwise a default one records a placeholder text for each symbol.
        if (interceptor instanceof AbstractInterceptor) {
            creationInfo = ((AbstractInterceptor) interceptor).createHandler();
        } else {
            creationInfo = new DefaultCreationInfo();
        }
        idMap = new MapMaker().weakKeys().makeMap();
        // Without a hidden config with a positive count the arrays stay null; applyState then
        // creates no slots, so the counter loop in attachTo and updateSlots never reach them.
        if (config != null && config.isHidden() && config.getCount() > 0) {
            countArray = new AtomicIntegerArray(config.getCount());
            sumSquaresArray = new AtomicIntegerArray(config.getCount());
            sumArray = new AtomicIntegerArray(config.getCount());
        }
        this.hotspots = hotspots;
    }

    @Override
    public void release(Object id) {
        // A null id is ignored; mapping to NONE rather than removing keeps the symbol known, so
        // findInternal afterwards returns NONE and never creates a fresh entry for it.
        if (id == null) {
            return;
        }
        idMap.put(id, NONE);
    }

    @Override
    public boolean isEnabled() {
        return active;
    }

    @Override
    public TrackedValue findInternal(InstrumentationHook frame, Object symbol, boolean strong, boolean needParams, boolean create) {
        if (symbol == null) {
            return null;
        }
        TrackedValue entry = idMap.get(symbol);
        if (entry == null && create && !needParams) {
            synchronized (lock) {
                entry = idMap.get(symbol);
                if (entry == null) {
                    entry = new TrackedValue(nextId++, config);
                    idMap.put(symbol, entry);
                    if (!strong) {
                        entry.enter((CallFrame) creationInfo.create(symbol));
                        hotspots.put(entry.getId(), entry);
                    }
                }
            }
        } else if (entry != null && entry != NONE && !entry.isStale() && !hotspots.containsKey(entry.getId())) {
            entry.bind(this);
            hotspots.put(entry.getId(), entry);
        }
        return entry;
    }

    @Override
    public TrackedValue lookup(Object target, Object symbol) {
        if (target == null || symbol == null) {
            return null;
        }
        TrackedValue entry = findInternal(null, symbol, false, false, true);
        if (entry != null) {
            idMap.put(target, entry);
        }
        return entry;
    }

    @Override
    public void attachTo(CallFrame event, int stackSize) {
        if (!active) {
            return;
        }
        // Becomes false only when an exit arrives for an entry not in hotspots, which keeps that
        // frame out of the buffers.
        boolean fromHotspot = true;
        if (event.getEntry() != NONE) {
            int kind = event.getKind();
            TrackedValue entry = event.getEntry();
            if (entry != null) {
                if (kind == 1) {
                    entry.enter(event);
                    hotspots.put(entry.getId(), entry);
                } else if (kind == 2) {
                    // remove succeeds only once per id, so a duplicate exit is neither exited
                    // again nor queued twice.
                    if (hotspots.remove(entry.getId()) != null) {
                        entry.exit(event);
                        // Taken under lock because writeData swaps overflowQueue under the same
                        // lock.
                        synchronized (lock) {
                            overflowQueue.add(entry);
                        }
                    } else {
                        fromHotspot = false;
                    }
                } else {
                    // With configured ids the slot defaults to -1 and only mapped ids are
                    // recorded; for example kind 12 gives event id 2, and if the config maps 2 to
                    // 0 the value goes to slot 0, while an unmapped id is skipped. Without config
                    // or ids, slot 0 is used.
                    int slot = config != null && config.getIds().length != 0 ? -1 : 0;
                    int eventId = event.getKind() - 10;
                    if (eventId >= 0 && config != null) {
                        Integer mapped = (Integer) config.idMap().get(eventId);
                        if (mapped != null) {
                            slot = mapped;
                        }
                    }
                    if (slot > -1) {
                        entry.record(event, slot, stackSize, collectTiming);
                    }
                    // Kinds below 10 other than 1 and 2 give a negative id and reach neither the
                    // ratio nor the rate index.
                    if (eventId >= 0) {
                        ratioCounters.add(entry, eventId, event);
                        rateCounters.add(entry, eventId, event);
                    }
                }
            }
            // Enter and exit frames go to the shared secondary buffer; other frames are parked on
            // the current thread's call stack, capped by interval, until writeData collects them.
            if (sessionEnabled && fromHotspot) {
                if (kind == 1 || kind == 2) {
                    synchronized (lock) {
                        secondaryBuffer.add(event);
                    }
                } else {
                    CallStack.getCurrent().addPendingEvent(this, event, interval);
                }
            }
            // Only data events whose id has descriptors are counted, and only once slots exist,
            // which implies the counter arrays were allocated as well.
            if (kind >= 10 && pendingEvents != null) {
                List<TelemetryDescriptor> descriptors = pendingEvents.get(kind - 10);
                if (descriptors != null && slots != null) {
                    // record events, summaries are computed at sample time
                    for (TelemetryDescriptor config : descriptors) {
                        // Kind 3 counts events, kind 4 sums their amounts, and kind 5 counts them
                        // and sums their durations cast to int; updateSlots turns kind 5 into an
                        // average.
                        if (config.getKind() == 3) {
                            countArray.incrementAndGet(config.getIndex());
                        } else if (config.getKind() == 4) {
                            sumArray.addAndGet(config.getIndex(), event.getAmount());
                        } else if (config.getKind() == 5) {
                            countArray.incrementAndGet(config.getIndex());
                            sumSquaresArray.addAndGet(config.getIndex(), (int) event.getDuration());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void record(BaseEntry entry) {
        // Entries at or before the recorded start time are dropped before reaching any counter.
        if (entry.getTime() <= ProbeControl.startTime) {
            return;
        }
        timeCounters.add(entry);
        store(entry, true);
    }

    /**
     * Merges entry into any equal stored entry, otherwise stores it. A new entry has its symbol
     * resolved against the current path map before it is published. If putIfAbsent finds that
     * another thread won, control falls through to the merge. Trimming runs only when adopt is
     * true, and the size is checked again under lock so just one thread trims. remapIds passes
     * false so that re-storing entries never triggers a trim.
     */
    private void store(BaseEntry entry, boolean adopt) {
        BaseEntry previous = samples.get(entry);
        if (previous == null) {
            ConcurrentHashMap<String, ProbeRecord> map = pathMap;
            if (map != null) {
                entry.resolveSymbol(map);
            }
            // An equal entry stored by another thread in the meantime takes this one's data below.
            previous = samples.putIfAbsent(entry, entry);
            if (previous == null) {
                if (adopt && samples.size() > MAX_PAYLOAD_HOTSPOTS) {
                    synchronized (lock) {
                        if (samples.size() > MAX_PAYLOAD_HOTSPOTS) {
                            trimSamples();
                            ProbeControl.refreshSymbols();
                        }
                    }
                }
                return;
            }
        }
        // A SampledEvent also keeps the individual value of every entry merged into it.
        previous.merge(entry);
        if (previous instanceof SampledEvent) {
            ((SampledEvent) previous).addSample(entry.getValue());
        }
    }

    /**
     * Sums the DURATION timing of all samples per ProbeRecord, sorts the totals and takes the one
     * at index n/2 as the median. Every sample whose record total is at or below it is removed.
     * For example totals 5, 9, 20 and 40 give index 2, median 20, and only the record with 40
     * survives, so at least half of the records go. Any Throwable is printed and swallowed so that
     * a failed trim does not break recording.
     */
    private void trimSamples() {
        try {
            Map<ProbeRecord, SizeCounter> counters = new HashMap<ProbeRecord, SizeCounter>();
            for (BaseEntry entry : samples.values()) {
                ProbeRecord key = entry.getRecord();
                SizeCounter counter = counters.get(key);
                if (counter == null) {
                    counter = new SizeCounter();
                    counters.put(key, counter);
                }
                counter.weight += entry.getTiming(BaseEntry.DURATION);
            }
            long[] sizes = new long[counters.size()];
            int index = 0;
            for (SizeCounter counter : counters.values()) {
                sizes[index++] = counter.weight;
            }
            Arrays.sort(sizes);
            long median = sizes[counters.size() / 2];
            for (Iterator<BaseEntry> i = samples.values().iterator(); i.hasNext();) {
                BaseEntry entry = i.next();
                SizeCounter counter = counters.get(entry.getRecord());
                if (counter != null && counter.weight <= median) {
                    i.remove();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean isForced() {
        return forceSnapshot;
    }

    @Override
    public void dispatch(InstrumentationHook frame, BaseEntry currentEntry) {
        if (currentEntry.getTime() <= ProbeControl.startTime) {
            return;
        }
        if (forceSnapshot && AgentControl.isAttached() && CallTracer.isEnabled()) {
            ProbeControl.recordEvent(currentEntry);
        }
        record(currentEntry);
    }

    /**
     * Ignored while frozen; otherwise it passes the new interval to each buffer that currently
     * exists.
     */
    public void setInterval(int baseInterval) {
        synchronized (lock) {
            if (frozen) {
                return;
            }
            interval = baseInterval;
            if (primaryBuffer != null) {
                primaryBuffer.ensureCapacity(interval);
            }
            if (secondaryBuffer != null) {
                secondaryBuffer.ensureCapacity(interval);
            }
            if (overflowQueue != null) {
                overflowQueue.setCapacity(interval);
            }
        }
    }

    @Override
    public boolean isReady() {
        return sessionEnabled;
    }

    @Override
    public InstrumentationHook openScope() {
        return CallStack.getCurrent();
    }

    @Override
    public ClassTypeRegistry getStats() {
        return ClassTypeRegistry.getInstance();
    }

    @Override
    public void onError(Throwable cause) throws Throwable {
        ProbeControl.reportOrRethrow(cause, true);
    }

    @Override
    public Object resolve(Object ref) {
        return ProbeControl.symbolFor(ref);
    }

    @Override
    public void complete(BaseEntry entry) {
        CallStack.getCurrent().writeEvents(entry);
    }

    @Override
    public void finish(BaseEntry entry) {
        CallStack.getCurrent().writeEventsWithStack(entry);
    }

    @Override
    public void begin(BaseEntry entry) {
        // The thread's own event is written before it is attached to entry.
        BaseEntry thread = ProbeControl.threadEvent.get();
        CallStack.getCurrent().writeEvents(thread);
        entry.attach(thread);
    }

    @Override
    public boolean getConfig() {
        return CallTracer.isEnabled();
    }

    /**
     * Disabling clears active and, only when it was active and clear is requested, marks dirty and
     * stores summary as resetPending so writeFlags reports the change. Enabling sets
     * sessionEnabled to summary; coming from inactive it drops samples, buffers and every call
     * stack's pending events so data from an earlier session is not reported. Missing buffers are
     * then created, for example an interval of 1000 gives a primary buffer of 1000 and a secondary
     * buffer and overflow queue of 4000.
     */
    public final void applyState(boolean enabled, boolean summary, boolean clear, CallStack[] all) {
        if (interceptor instanceof AbstractProbe) {
            ((AbstractProbe) interceptor).setFlags(enabled, summary);
        }
        if (!enabled) {
            synchronized (lock) {
                boolean wasActive = active;
                active = false;
                if (wasActive && clear) {
                    resetPending = summary;
                    dirty = true;
                }
            }
        } else {
            synchronized (lock) {
                sessionEnabled = summary;
                if (!active) {
                    clearSamples();
                    primaryBuffer = null;
                    secondaryBuffer = null;
                    if (all != null) {
                        for (CallStack o : all) {
                            o.removePendingEvent(this);
                        }
                    }
                }
                if (primaryBuffer == null) {
                    primaryBuffer = new ThreadEventBuffer(interval);
                }
                if (secondaryBuffer == null) {
                    secondaryBuffer = new ThreadEventBuffer(interval * 4);
                }
                if (overflowQueue == null) {
                    overflowQueue = new RingBuffer<TrackedValue>(interval * 4);
                }
                boolean wasActive = active;
                active = true;
                dirty = true;
                resetPending = summary;
                // Only on the inactive-to-active transition with a hidden config: the value array
                // type follows the interceptor, long for a SampleListener and int for a
                // StackHandler, the counters are zeroed and one histogram is created per count.
                if (!wasActive && config != null && config.isHidden() && config.getCount() > 0) {
                    if (config.getSeriesCount() > 0) {
                        if (interceptor instanceof SampleListener) {
                            longValues = new long[config.getSeriesCount()];
                        } else if (interceptor instanceof StackHandler) {
                            intValues = new int[config.getSeriesCount()];
                        }
                    }
                    resetArray(countArray);
                    resetArray(sumArray);
                    resetArray(sumSquaresArray);
                    slots = new SampleHistogram[config.getCount()];
                    for (int i = 0; i < slots.length; i++) {
                        slots[i] = new SampleHistogram();
                    }
                }
            }
        }
    }

    /**
     * Tolerates null, because the arrays exist only for hidden configs.
     */
    private static void resetArray(AtomicIntegerArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                array.set(i, 0);
            }
        }
    }

    /**
     * Linear scan of idMap; several keys can share one entry through lookup, so the first matching
     * key in iteration order wins, and 0 is returned when no key matches.
     */
    public long keyIdOf(int id) {
        for (Map.Entry<Object, TrackedValue> e : idMap.entrySet()) {
            if (e.getValue().getId() == id) {
                return AgentControl.b(e.getKey());
            }
        }
        return 0L;
    }

    public void writeIds(DataOutputStream out) throws IOException {
        // Format: one flag, then when it is true a run of (true, int id, long oid) records ended
        // by false; keys whose oid is 0 are skipped.
        boolean writeIds = recordingOn && AgentControl.c();
        out.writeBoolean(writeIds);
        if (writeIds) {
            for (Map.Entry<Object, TrackedValue> e : idMap.entrySet()) {
                long oid = AgentControl.b(e.getKey());
                if (oid != 0) {
                    out.writeBoolean(true);
                    out.writeInt(e.getValue().getId());
                    out.writeLong(oid);
                }
            }
            out.writeBoolean(false);
        }
    }

    /**
     * Writes the header, hotspots, overflow queue, secondary buffer, primary buffer and per-thread
     * events, in that order, then one closing false. In snapshot mode the buffers and pending
     * events are taken and replaced with empty ones under lock, so recording continues into fresh
     * buffers while the old ones are written outside the lock. Only recorded hotspots go into a
     * snapshot, and they are cleared afterwards when recording is inactive. Without snapshot
     * everything is written under lock and nothing is reset.
     */
    public void writeData(DataOutputStream out, byte[] buffer, Accumulator accumulator, boolean snapshot,
            Set<ProbeRecord> recorded, CallStack[] all) throws IOException {
        DescriptorHeader.writeHeader(config, out);
        ThreadEventBuffer[] events = null;
        if (snapshot) {
            RingBuffer<TrackedValue> snapshotOverflowQueue;
            EntryList tempPrimary;
            EntryList tempSecondary;
            synchronized (lock) {
                snapshotOverflowQueue = overflowQueue;
                tempPrimary = primaryBuffer;
                tempSecondary = secondaryBuffer;
                if (all != null) {
                    events = new ThreadEventBuffer[all.length];
                    for (int i = 0; i < all.length; i++) {
                        events[i] = all[i].removePendingEvent(this);
                    }
                }
                primaryBuffer = primaryBuffer == null ? null : primaryBuffer.createEmpty();
                secondaryBuffer = secondaryBuffer == null ? null : secondaryBuffer.createEmpty();
                overflowQueue = overflowQueue == null ? null : new RingBuffer<TrackedValue>(overflowQueue.capacity());
                writeEntries(out, recorded, config, hotspots.values(), true);
                if (!active && hotspots.size() > 0) {
                    hotspots.clear();
                }
            }
            // Entry lists carry no terminator of their own, so the buffers and pending events form
            // one run that the final false at the end closes.
            writeEntries(out, recorded, config, snapshotOverflowQueue, false);
            writeEntryList(tempSecondary, buffer, accumulator, out, recorded);
            writeEntryList(tempPrimary, buffer, accumulator, out, recorded);
            if (events != null) {
                for (ThreadEventBuffer temp : events) {
                    writeEntryList(temp, buffer, accumulator, out, recorded);
                }
            }
        } else {
            synchronized (lock) {
                writeEntries(out, recorded, config, hotspots.values(), false);
                writeEntries(out, recorded, config, overflowQueue, false);
                writeEntryList(secondaryBuffer, buffer, accumulator, out, recorded);
                writeEntryList(primaryBuffer, buffer, accumulator, out, recorded);
                if (all != null) {
                    for (CallStack o : all) {
                        o.writePendingEvent(this, buffer, accumulator, out, recorded);
                    }
                }
            }
        }
        out.writeBoolean(false);
    }

    /**
     * Each written hotspot is prefixed with true and the run ends with false; skipUnrecorded both
     * filters unrecorded entries and is passed on to write.
     */
    private void writeEntries(DataOutputStream out, Set<ProbeRecord> recorded, ChartDescriptor config,
            Collection<TrackedValue> entries, boolean skipUnrecorded) throws IOException {
        if (entries != null) {
            for (TrackedValue hotspot : entries) {
                if (skipUnrecorded && !hotspot.isRecorded()) {
                    continue;
                }
                out.writeBoolean(true);
                hotspot.write(out, config, recorded, skipUnrecorded);
            }
        }
        out.writeBoolean(false);
    }

    /**
     * Prefixes each event with true but writes no terminator, letting the caller join several
     * lists into one run. A non-null accumulator receives the event and each of its nested events.
     */
    public void writeEntryList(EntryList events, byte[] buffer, Accumulator accumulator, DataOutputStream output,
            Set<ProbeRecord> recorded) throws IOException {
        if (events != null) {
            for (Tracker event : events) {
                output.writeBoolean(true);
                event.writeTo(output, buffer, config, recorded);
                if (accumulator != null) {
                    accumulate(accumulator, event);
                    Tracker[] nested = event.getEvents();
                    if (nested != null) {
                        for (Tracker e : nested) {
                            accumulate(accumulator, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Events with a zero count, id 0 or an id the selector rejects are not accumulated.
     */
    private void accumulate(Accumulator accumulator, Tracker event) {
        int id = event.getId();
        if (event.getCount() == 0 || id == 0 || !accumulator.accepts(id)) {
            return;
        }
        accumulator.record(id, event.getCount());
    }

    /**
     * Re-applies state with summary and clear set; with no config recording is enabled, and
     * because no call stacks are passed their pending events are left in place.
     */
    public void restart() {
        if (config != null) {
            applyState(config.isEnabled(), true, true, null);
        } else {
            applyState(true, true, true, null);
        }
    }

    /**
     * Uses the two monitors in turn: the first tears down buffers, hotspots, histograms and
     * samples, the second clears requests and counters. Afterwards attachTo does nothing until
     * applyState enables recording, which recreates buffers and histograms because active is
     * false.
     */
    public void reset() {
        synchronized (lock) {
            active = false;
            primaryBuffer = null;
            secondaryBuffer = null;
            hotspots.clear();
            overflowQueue = null;
            slots = null;
            clearSamples();
        }
        synchronized (pendingRequests) {
            completedRequests.clear();
            pendingRequests.clear();
            timeCounters.clear();
            rateCounters.clear();
            ratioCounters.clear();
        }
    }

    public void sample(long time) {
        try {
            // Sampling runs only while active and the callee is not disabled; any Throwable is
            // swallowed so the caller keeps running.
            if (active && callee.getState() != ProbeState.DISABLED) {
                for (TrackedValue hotspot : hotspots.values()) {
                    if (hotspot != null) {
                        hotspot.sample(time, collectTiming);
                    }
                }
            }
        } catch (Throwable t) {
            // sampling errors are ignored
        }
    }

    public void notifyListener() {
        if (interceptor instanceof AbstractProbe) {
            ((AbstractProbe) interceptor).reset();
        }
        // touches the weak map so that it can purge collected keys
        idMap.containsKey(new Object());
    }

    /**
     * checkAvailable can throw IllegalArgumentException before any state changes. Enabling a
     * request already pending does nothing; otherwise a MetricSeries is created and registered
     * with the index matching its source, and sources other than hotspot, ratio and rate are only
     * kept pending. Disabling unregisters the series and, when addToCompleted is set, keeps it so
     * writeState reports it once more.
     */
    public void setRequest(com.torrenex.agent.telemetry.model.ProbeRecord request, boolean value, boolean addToCompleted) {
        ControlSource kind = request.getObjectType();
        MeasurementUnit unit = request.getValueType();
        String[] path = request.getNames();
        checkAvailable(kind, unit);
        if (value) {
            MetricSeries pr = null;
            synchronized (pendingRequests) {
                if (pendingRequests.containsKey(request)) {
                    return;
                }
                pr = new MetricSeries(request, config);
                pendingRequests.put(request, pr);
            }
            if (kind == ControlSource.hotspot) {
                timeCounters.add(path, pr);
            } else if (kind == ControlSource.RATIO) {
                ratioCounters.add(path, pr);
            } else {
                if (kind == ControlSource.RATE) {
                    rateCounters.add(path, pr);
                }
            }
        } else {
            MetricSeries pr = null;
            synchronized (pendingRequests) {
                pr = pendingRequests.remove(request);
            }
            if (pr != null) {
                if (kind == ControlSource.hotspot) {
                    timeCounters.remove(path, pr);
                } else if (kind == ControlSource.RATIO) {
                    ratioCounters.remove(path, pr);
                } else if (kind == ControlSource.RATE) {
                    rateCounters.remove(path, pr);
                }
                if (addToCompleted) {
                    synchronized (pendingRequests) {
                        completedRequests.add(pr);
                    }
                }
            }
        }
    }

    /**
     * Throughput is never available for hotspots; with a config it also needs a NUMERIC value
     * type, and the source must be among the config flags. Without config only the first check
     * applies.
     */
    private void checkAvailable(ControlSource source, MeasurementUnit unit) {
        if (source == ControlSource.hotspot && unit == MeasurementUnit.throughput) {
            throw new IllegalArgumentException("throughput not available for hotspots");
        } else if (config != null) {
            if (unit == MeasurementUnit.throughput && config.getValueType() != ValueType.NUMERIC) {
                throw new IllegalArgumentException("throughput not available");
            }
            if (!config.getFlags().contains(source)) {
                throw new IllegalArgumentException(source + " not available");
            }
        }
    }

    /**
     * Returns false and only notifies the listener when inactive or disabled. Every pending
     * request is updated for slot, and pendingSlot records the slot only while the first histogram
     * is empty, marking where the current batch of values starts. A failure in updateSlots is
     * printed, and the listener is notified in every case.
     */
    public boolean applyPending(int slot) {
        boolean hasData = false;
        if (!active || callee.getState() == ProbeState.DISABLED) {
            notifyListener();
            return false;
        }
        synchronized (pendingRequests) {
            for (MetricSeries request : pendingRequests.values()) {
                request.update(slot);
                hasData = true;
            }
        }
        if (slots != null && slots.length > 0) {
            if (slots[0].size() == 0) {
                pendingSlot = slot;
            }
            try {
                updateSlots();
                hasData = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        notifyListener();
        return hasData;
    }

    /**
     * The interceptor first fills the int or long value array, then each series with an index
     * appends one value to its histogram. slotIndex advances only for kind 1, so kind-1 series
     * consume the array values in series order; MIN_VALUE marks a missing value and is recorded as
     * 0, and long values are cast to int.
     */
    public void updateSlots() {
        if (slots == null || slots.length == 0) {
            return;
        }
        synchronized (lock) {
            if (intValues != null) {
                ((StackHandler) interceptor).handle(callee, intValues);
            } else if (longValues != null) {
                ((SampleListener) interceptor).onSampleBatch(callee, longValues);
            }
            int slotIndex = 0;
            for (TelemetryDescriptor d : config.getSeries()) {
                if (d.getIndex() > -1) {
                    switch (d.getKind()) {
                        case 1:
                            int value = 0;
                            if (intValues != null) {
                                value = intValues[slotIndex++];
                                if (value == Integer.MIN_VALUE) {
                                    value = 0;
                                }
                            } else if (longValues != null) {
                                long newValue = longValues[slotIndex++];
                                value = newValue == Long.MIN_VALUE ? 0 : (int) newValue;
                            }
                            slots[d.getIndex()].record(value);
                            break;
                        case 2:
                            // Kind 2 records how many hotspots are currently live.
                            slots[d.getIndex()].record(hotspots == null ? 0 : hotspots.size());
                            break;
                        case 3:
                            slots[d.getIndex()].record(countArray.getAndSet(d.getIndex(), 0));
                            break;
                        case 4:
                            slots[d.getIndex()].record(sumArray.getAndSet(d.getIndex(), 0));
                            break;
                        // Records the average duration per event with integer division, for
                        // example a count of 4 and a sum of 1000 give 250; an empty interval
                        // records 0.
                        case 5:
                            int count = countArray.getAndSet(d.getIndex(), 0);
                            int sum = sumSquaresArray.getAndSet(d.getIndex(), 0);
                            if (count > 0) {
                                slots[d.getIndex()].record(sum / count);
                            } else {
                                slots[d.getIndex()].record(0);
                            }
                            break;
                        // Unknown kinds still record 0 so every histogram grows by one value per
                        // call.
                        default:
                            slots[d.getIndex()].record(0);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Writes pendingSlot, the histograms, then pending and completed requests each prefixed with
     * true and ended by false. A significant write clears the histograms, pendingSlot and the
     * completed requests so each value is sent once.
     */
    public void writeState(DataOutputStream out, boolean significant) throws IOException {
        out.writeInt(pendingSlot);
        writeSlots(out, slots, significant);
        if (significant) {
            pendingSlot = 0;
        }
        synchronized (pendingRequests) {
            for (MetricSeries r : pendingRequests.values()) {
                out.writeBoolean(true);
                r.write(out, significant);
            }
            for (MetricSeries r : completedRequests) {
                out.writeBoolean(true);
                r.write(out, significant);
            }
            if (significant) {
                completedRequests.clear();
            }
            out.writeBoolean(false);
        }
    }

    /**
     * Reverses writeSlots: a histogram count, then for each histogram its size followed by that
     * many values.
     */
    public static SampleHistogram[] readSlots(DataInput in) throws IOException {
        int size = in.readInt();
        SampleHistogram[] slots = new SampleHistogram[size];
        for (int i = 0; i < size; i++) {
            int s = in.readInt();
            slots[i] = new SampleHistogram(s);
            for (int j = 0; j < s; j++) {
                slots[i].record(in.readInt());
            }
        }
        return slots;
    }

    /**
     * A null array is written as a count of 0, which readSlots turns into an empty array; with
     * clear set each histogram is emptied after it is written.
     */
    public static void writeSlots(DataOutput out, SampleHistogram[] slots, boolean clear) throws IOException {
        if (slots == null) {
            out.writeInt(0);
        } else {
            out.writeInt(slots.length);
            for (SampleHistogram slot : slots) {
                out.writeInt(slot.size());
                for (int j = 0; j < slot.size(); j++) {
                    out.writeInt(slot.get(j));
                }
                if (clear) {
                    slot.clear();
                }
            }
        }
    }

    /**
     * True when the first histogram holds values or any request is pending or completed.
     */
    public boolean hasData() {
        return ((slots != null && slots.length > 0 && slots[0] != null && slots[0].size() > 0) ||
            pendingRequests.size() > 0 || completedRequests.size() > 0);
    }

    /**
     * Stays true after disabling until writeFlags has reported the change.
     */
    public boolean isRunning() {
        return active || dirty;
    }

    /**
     * Writes four flags, then lowers dirty and resetPending so each state change is reported only
     * once.
     */
    public void writeFlags(DataOutputStream out) throws IOException {
        out.writeBoolean(active);
        out.writeBoolean(dirty);
        out.writeBoolean(sessionEnabled);
        out.writeBoolean(resetPending);
        dirty = false;
        resetPending = false;
    }

    public void clearSamples() {
        synchronized (lock) {
            samples.clear();
        }
    }

    public Collection<BaseEntry> samples() {
        return samples.values();
    }

    /**
     * Only entries with a positive size are written, each prefixed with true, and the run ends
     * with false; config must be non-null here.
     */
    public void writeSamples(DataOutputStream out) throws IOException {
        for (BaseEntry entry : samples.values()) {
            if (entry.getSize() > 0) {
                out.writeBoolean(true);
                entry.writeFull(out, config.isSorted());
            }
        }
        out.writeBoolean(false);
    }

    /**
     * from and to are parallel arrays; a lookup result of 0 is treated as no new id. Matching
     * entries are removed through the iterator before their key changes and are re-added
     * afterwards, so the map sees them under the new key. With updateSamples they are merged
     * through store without trimming; otherwise put replaces any equal entry.
     */
    public void remapIds(int[] from, int[] to, boolean updateSamples) {
        IntIntMap map = new IntIntHashMap();
        for (int i = 0; i < from.length; i++) {
            map.put(from[i], to[i]);
        }
        List<BaseEntry> samplesToStore = new ArrayList<BaseEntry>();
        for (Iterator<BaseEntry> i = samples.values().iterator(); i.hasNext();) {
            BaseEntry entry = i.next();
            if (entry != null) {
                int id = map.get(entry.getKey());
                if (id != 0) {
                    i.remove();
                    entry.setKey(id);
                    samplesToStore.add(entry);
                }
            }
        }
        for (int i = 0; i < samplesToStore.size(); i++) {
            BaseEntry entry = samplesToStore.get(i);
            if (updateSamples) {
                store(entry, false);
            } else {
                samples.put(entry, entry);
            }
        }
    }

    public void setForceSnapshot(boolean forceSnapshot) {
        this.forceSnapshot = forceSnapshot;
    }

    /**
     * Existing samples are resolved here, and store resolves later ones.
     */
    public void setPathMap(ConcurrentHashMap<String, ProbeRecord> pathMap2) {
        this.pathMap = pathMap2;
        for (BaseEntry entry : samples.values()) {
            entry.resolveSymbol(pathMap2);
        }
    }

    public void clearPathMap() {
        pathMap = null;
    }

    public boolean isOptionG() {
        return optionG;
    }

    /**
     * Enabling copies config.isSelectable into forceSnapshot, while disabling leaves forceSnapshot
     * unchanged; config must be non-null.
     */
    public void setOptionG(boolean optionG) {
        this.optionG = optionG;
        if (optionG) {
            forceSnapshot = config.isSelectable();
        }
    }

    public boolean isOptionF() {
        return optionF;
    }

    /**
     * Same rule as setOptionG: only enabling changes forceSnapshot.
     */
    public void setOptionF(boolean optionF) {
        this.optionF = optionF;
        if (optionF) {
            forceSnapshot = config.isSelectable();
        }
    }

    /**
     * Events are copied under lock and dropped while the primary buffer is null, that is while
     * recording is off.
     */
    public void absorb(ThreadEventBuffer events) {
        synchronized (lock) {
            if (primaryBuffer != null) {
                for (Tracker event : events) {
                    primaryBuffer.add(event);
                }
            }
        }
    }

    /**
     * Resets interval to 0 whether freezing or not, and while frozen setInterval cannot raise it
     * again.
     */
    public void setFrozen(boolean value) {
        frozen = value;
        interval = 0;
    }

    public void setCollectTiming(boolean collectTiming) {
        this.collectTiming = collectTiming;
    }

    public void setRecordingOn(boolean recording) {
        this.recordingOn = recording;
    }

    /**
     * Supplies the creation arguments for a symbol, which findInternal casts to a CallFrame and
     * enters into a new non-strong entry.
     */
    public interface CreationInfoProvider {
        public Arguments create(Object symbol);
    }

    /**
     * Used when the interceptor offers no handler; records a placeholder text through the callee
     * for each symbol.
     */
    private class DefaultCreationInfo implements CreationInfoProvider {
        @Override
        public Arguments create(Object symbol) {
            return callee.record("<no creation info available>", symbol);
        }
    }

    /**
     * Sentinel with id Integer.MAX_VALUE and no config; release maps symbols to it, and
     * findInternal and attachTo skip it.
     */
    private static final TrackedValue NONE = new TrackedValue(Integer.MAX_VALUE, null);

    /**
     * Mutable per-record total for trimSamples, updated in place while grouping.
     */
    private static class SizeCounter {
        long weight;
    }

    /**
     * Collects accepted event ids in histogram and their counts in summary, appended together so
     * that position i in both describes the same event.
     */
    public static class Accumulator {
        private SampleHistogram selector;
        private SampleHistogram histogram = new SampleHistogram();
        private LongArrayList summary = new LongArrayList();

        public Accumulator(SampleHistogram selector) {
            this.selector = selector;
        }

        public SampleHistogram getHistogram() {
            return histogram;
        }

        public LongArrayList getSummary() {
            return summary;
        }

        /**
         * Both appends happen on every call, keeping the two collections the same length.
         */
        public void record(int id, long value) {
            histogram.record(id);
            summary.add(value);
        }

        /**
         * Delegates the id filter to the selector histogram given at construction.
         */
        public boolean accepts(int id) {
            return selector.accepts(id);
        }

    }
}
