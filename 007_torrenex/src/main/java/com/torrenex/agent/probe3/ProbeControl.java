/*
 * Collects probe events per thread, interns symbol records by name and writes probe configuration,
 * state and event data to byte arrays or files, all through static state. recordEvent merges each
 * event into a per-thread map and a shared bucket map keyed by probe id. reset, resetAll and
 * remapIds clear or re-key those maps, and refreshSymbols rebuilds the symbol table from the
 * events still held. The file stream methods expect the order openStream, then flushStream, then
 * closeStream. A daemon sampler thread started by applyConfig polls every non-pass-through probe's
 * recorder, and sample() starts its elapsed-time clock.
 */
package com.torrenex.agent.probe3;

import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.core.CallStack;
import com.torrenex.agent.trigger.InterceptorRegistry;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.cache.ProbeLog;
import com.torrenex.agent.cache.RecordedCallee;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.core.probe.errors.ProbeException;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.telemetry.model.ChartDescriptorWrapper;
import com.torrenex.agent.telemetry.model.EventBucket;
import com.torrenex.agent.telemetry.model.ValueSnapshot;
import com.torrenex.agent.util.ConfigKeys;
import com.torrenex.agent.util.FileSupport;
import com.torrenex.agent.impl.util.collection.primitive.LongIterator;
import com.torrenex.agent.core.util.collections.primitive.SampleHistogram;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ProbeControl {
    /**
     * True only when the JVM's data-model property reads "32"; TimedReference then byte-swaps only
     * the low 32 bits of a time.
     */
    public static final boolean is32Bit = "32".equals(System.getProperty("sun.arch.data.model"));
    /**
     * One EventBucket per probe id, shared by all threads; reset clears it and remapBucket moves
     * entries between keys.
     */
    private static final ConcurrentHashMap<Integer, EventBucket> buckets = new ConcurrentHashMap<>();
    /**
     * Volatile so that readers in symbolFor, flushStream and clearSymbolFlags see the whole new
     * table once refreshSymbols or resetAll swaps it in.
     */
    private static volatile ConcurrentHashMap<String, ProbeRecord> symbols = new ConcurrentHashMap<>();
    /**
     * Non-null only while refreshSymbols is building a new table; recordEvent resolves incoming
     * symbols against it during that window.
     */
    public static volatile ConcurrentHashMap<String, ProbeRecord> pendingSymbols;
    /**
     * Guards the re-check, the id allocation and the put in symbolFor, so one name never gets two
     * ids.
     */
    private static final Object symbolLock = new Object();
    private static int nextSymbolId = 1;
    private static final ProbeTable session = new ProbeTable(buckets, false);
    public static long startTime;
    private static ConcurrentHashMap<String, Long> nameIds = new ConcurrentHashMap<>();

    private static native int b(byte[] payload, long offset);

    public static native TimedReference a(long detailNodeId, boolean retained);

    public static native void a(long[] nodes, int parentIndex, boolean retained, long computeWallTime, int depth, long[] ids);

    public static native long a(long first, long second);

    public static native void b(long first, long second);

    private static native long b(String name);

    /**
     * A null name is treated as "<null>". When two threads miss the cache together, both make the
     * native call, but putIfAbsent keeps the first stored value and the loser returns that one, so
     * every caller gets the same id for a name.
     */
    public static long nameId(String name) {
        if (name == null) {
            name = "<null>";
        }
        Long nameId = nameIds.get(name);
        if (nameId == null) {
            nameId = b(name);
            Long old = nameIds.putIfAbsent(name, nameId);
            if (old != null) {
                nameId = old;
            }
        }
        return nameId;
    }

    public static int copyPayload(byte[] payload, long offset) {
        return b(payload, offset);
    }

    public static int getPerThreadEventCap() {
        return perThreadEventCap;
    }

    /**
     * Holds each thread's aggregation map only weakly, so that reset can reach all of them; reset
     * drops entries whose map has been collected.
     */
    private static final LinkedList<WeakReference<ConcurrentHashMap<BaseEntry, BaseEntry>>> threadMaps = new LinkedList<>();

    /**
     * A single reusable scratch event per thread, used by beginProbe, chainEvent and unchainEvent.
     */
    public static ThreadLocal<BaseEntry> threadEvent = new ThreadLocal<BaseEntry>() {
        protected BaseEntry createEvent() {
            return new BaseEntry();
        }

        @Override
        protected BaseEntry initialValue() {
            return createEvent();
        }
    };

    /**
     * Each thread's first get builds its map and registers it in threadMaps under that list's
     * lock, the same lock reset holds while clearing, so no map is added mid-iteration.
     */
    private static ThreadLocal<ConcurrentHashMap<BaseEntry, BaseEntry>> threadMap = new ThreadLocal<ConcurrentHashMap<BaseEntry, BaseEntry>>() {
        protected ConcurrentHashMap<BaseEntry, BaseEntry> createThreadMap() {
            ConcurrentHashMap<BaseEntry, BaseEntry> map;
            synchronized (threadMaps) {
                map = new ConcurrentHashMap<>();
                threadMaps.add(new WeakReference<>(map));
            }
            return map;
        }

        @Override
        protected ConcurrentHashMap<BaseEntry, BaseEntry> initialValue() {
            return createThreadMap();
        }
    };

    /**
     * -1 means the sampling clock has not started; sample() sets it to the current millis and
     * resetAll puts -1 back.
     */
    public static long samplingStart = -1L;
    /**
     * Defaults to 5000 and is pushed into every recorder's interval by setCaps.
     */
    private static int perThreadEventCap = 5000;
    /**
     * The capacity given to each EventBucket created in recordEvent.
     */
    public static int payloadCap = 50;
    /**
     * Created at class load but started only by applyConfig.
     */
    private static SamplerThread sampler = new SamplerThread();
    /**
     * Non-null only between a successful openStream and closeStream or printError.
     */
    private static DataOutputStream outputStream;
    /**
     * Holds the symbols written by openStream's initial snapshot; flushStream uses it to find
     * symbols that have left the live table.
     */
    private static Set<ProbeRecord> writtenSymbols;

    /**
     * Stores both caps in the statics, then sets the interval on every session probe's recorder. A
     * later change therefore reaches the existing recorders as well as new buckets.
     */
    private static void setCaps(int perThreadEventCap, int payloadCap) {
        ProbeControl.payloadCap = payloadCap;
        ProbeControl.perThreadEventCap = perThreadEventCap;
        for (CalleeProbe probe : getSession().probeArray) {
            HotspotRecorder settings = probe.getSettings();
            settings.setInterval(perThreadEventCap);
        }
    }

    /**
     * Rebuilds the symbol table so that it holds only symbols referenced by stored events. When
     * two events share a name, the last one scanned wins. pendingSymbols is published before the
     * scan, so events recorded meanwhile resolve against the new map. If anything throws,
     * pendingSymbols goes back to null and the old table stays in use.
     */
    public static void refreshSymbols() {
        try {
            ConcurrentHashMap<String, ProbeRecord> newSymbols = new ConcurrentHashMap<>();
            pendingSymbols = newSymbols;
                for (EventBucket probeEntryBucket : buckets.values()) {
                    if (probeEntryBucket != null) {
                        BaseEntry[] events = probeEntryBucket.events;
                        if (events != null) {
                            for (BaseEntry event : events) {
                                if (event != null && event.getSymbol() != null) {
                                    if (event.getSymbol().toString() != null) {
                                        newSymbols.put(event.getSymbol().toString(), (ProbeRecord) event.getSymbol());
                                    }
                                }
                            }
                        }
                    }
                }
                // Each recorder gets the new map before the swap. After the swap, the path maps
                // are cleared again.
                for (CalleeProbe probe : getSession().probeArray) {
                    HotspotRecorder settings = probe.getSettings();
                    settings.setPathMap(newSymbols);
                }
                // The swap happens before pendingSymbols is nulled, so there is no window in which
                // a new event would resolve against nothing while the old table is still live.
                symbols = newSymbols;
                pendingSymbols = null;
                // Run for each probe.
                for (CalleeProbe probe : getSession().probeArray) {
                    probe.getSettings().clearPathMap();
                }
        } catch (Throwable ignore) {
            pendingSymbols = null;
        }
    }

    /**
     * A ProbeRecord argument is returned as it is. Null, or an object whose toString is null, maps
     * to "<null>". The lock-free lookup covers the common hit, and the locked re-check stops two
     * threads from creating records for one name. For example, the first call for "a" creates id
     * 1, the next new name gets id 2, and a repeat of "a" returns the id-1 record.
     */
    public static ProbeRecord symbolFor(Object obj) {
        if (obj instanceof ProbeRecord) {
            return (ProbeRecord) obj;
        }
        String name;
        if (obj == null) {
            name = "<null>";
        } else {
            name = obj.toString();
            if (name == null) {
                name = "<null>";
            }
        }
        ProbeRecord symbol = symbols.get(name);
        if (symbol != null) {
            return symbol;
        }
        synchronized (symbolLock) {
            symbol = symbols.get(name);
            if (symbol == null) {
                symbol = new ProbeRecord(nextSymbolId++, name);

                symbols.put(name, symbol);
            }
        }
        return symbol;
    }

    /**
     * Hands the event to the probe backend's complete call and returns the same object.
     */
    public static BaseEntry enterEvent(CalleeProbe probe, BaseEntry event) {
        probe.getBackend().complete(event);
        return event;
    }

    /**
     * Hands the event to the probe backend's finish call and returns the same object.
     */
    public static BaseEntry exitEvent(CalleeProbe probe, BaseEntry event) {
        probe.getBackend().finish(event);
        return event;
    }

    /**
     * Resets in place every stored event whose probe id equals typeCode, across all buckets. The
     * buckets and the per-thread map entries stay in place.
     */
    public static void resetByType(int typeCode) {
        for (EventBucket bucket : buckets.values()) {
            if (bucket != null) {
                BaseEntry[] events = bucket.events;
                if (events != null) {
                    for (BaseEntry event : events) {
                        if (event != null && event.getProbeId() == typeCode) {
                            event.reset();
                        }
                    }
                }
            }
        }
    }

    /**
     * Probe id 0 is ignored. The first event equal to a given key on this thread is stored as the
     * object clone returns, not as the argument, so the caller can go on reusing its own object.
     * Later equal events are merged into that stored entry. Any failure is swallowed, so recording
     * never throws into instrumented code.
     */
    public static void recordEvent(BaseEntry event) {
        if (event.getProbeId() == 0) {
            return;
        }
        try {
            ConcurrentHashMap<String, ProbeRecord> newSymbols = pendingSymbols;
            if (newSymbols != null) {
                event.resolveSymbol(newSymbols);
            }
            ConcurrentHashMap<BaseEntry, BaseEntry> map = threadMap.get();
            // Events of the same kind on the same thread are aggregated into one stored copy.
            BaseEntry oldEvent = map.get(event);
            if (oldEvent != null) {
                oldEvent.merge(event);
            } else {
                event = (BaseEntry) event.clone();

                map.put(event, event);
                Integer typeCode = event.getProbeId();

                // On a race to create the bucket, putIfAbsent keeps the other thread's bucket and
                // the event is added there. Otherwise the new bucket already received the event
                // through its constructor.
                EventBucket eventBucket = buckets.get(typeCode);
                if (eventBucket == null) {
                    eventBucket = new EventBucket(event, payloadCap, map);
                    EventBucket existing = buckets.putIfAbsent(typeCode, eventBucket);
                    if (existing != null) {
                        existing.add(event, map);
                    }
                } else {
                    eventBucket.add(event, map);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Runs the thread's scratch event through exitEvent, which calls the backend's finish, and
     * wraps the result in a ValueSnapshot.
     */
    public static ValueSnapshot beginProbe(CalleeProbe probe) {
        BaseEntry event = threadEvent.get();
        BaseEntry currentEvent = exitEvent(probe, event);
        return new ValueSnapshot(currentEvent);
    }

    /**
     * A null event passes through unchanged. Otherwise the thread's scratch event first goes
     * through enterEvent, then it is attached to the given event.
     */
    public static BaseEntry chainEvent(CalleeProbe probe, BaseEntry event) {
        if (event != null) {
            BaseEntry rootEvent = threadEvent.get();
            enterEvent(probe, rootEvent);
            event.attach(rootEvent);
        }
        return event;
    }

    /**
     * Mirror of chainEvent: prepares the scratch event through enterEvent, then detaches it from
     * the given event. A null event is returned without any work.
     */
    public static BaseEntry unchainEvent(CalleeProbe probe, BaseEntry event) {
        if (event != null) {
            BaseEntry currentEvent = threadEvent.get();
            enterEvent(probe, currentEvent);
            event.detach(currentEvent);
        }
        return event;
    }

    /**
     * Compares id1 with id2 and stringId with string. A null id1 or stringId throws
     * NullPointerException.
     */
    public static boolean matchesPair(String id1, String stringId, String id2, String string) {
        return id1.equals(id2) && stringId.equals(string);
    }

    /**
     * Clears every live per-thread map, prunes collected ones, drops all buckets and restarts
     * startTime. Symbols are kept.
     */
    public static void reset() {
        synchronized (threadMaps) {
            Iterator<WeakReference<ConcurrentHashMap<BaseEntry, BaseEntry>>> it2 = threadMaps.iterator();
            while (it2.hasNext()) {
                WeakReference<ConcurrentHashMap<BaseEntry, BaseEntry>> ref = it2.next();
                Map<BaseEntry, BaseEntry> map = ref.get();
                if (map == null)
                    it2.remove();
                else
                    map.clear();
            }
        }
        buckets.clear();
        startTime = AgentControl.currentTime();
    }

    /**
     * Clears event data first, then recorder state under the collector lock. sample, saveToFile
     * and writeAllProbes take the same lock, so they never see a half-reset collector.
     * Reinstrumentation runs only when AgentControl.b() returns true. The symbol table and id
     * counter restart last, so new symbols begin again at id 1.
     */
    static void resetAll(CallStack[] callStacks) {
        reset();
        getSession().stats.clear();
        synchronized (getSession().collector) {
            InterceptorRegistry.getInstance().clearInterceptors();
            getSession().collector.clear();
            for (CalleeProbe probe : getSession().probeArray) {
                probe.getSettings().reset();
            }
            samplingStart = -1L;
            if (callStacks != null) {
                for (CallStack stack : callStacks) {
                    stack.clearPendingEvents();
                }
            }
            if (AgentControl.b()) {
                getSession().reinstrument();
                ProbeRegistry.reinstrumentAll();
            }
        }
        symbols = new ConcurrentHashMap<>();
        nextSymbolId = 1;
    }

    public static ProbeTable getSession() {
        return session;
    }

    /**
     * oldIds and newIds are parallel arrays, and newIds must be at least as long as oldIds.
     * Recorders of active probes are always remapped. The buckets are re-keyed only when at least
     * one of those recorders reports isRunning afterwards. Only the calling thread's map is passed
     * down.
     */
    static void remapIds(int[] oldIds, int[] newIds, boolean defs) {
        boolean modified = false;
        for (CalleeProbe probe : getSession().probeArray) {
            if (probe.isActive()) {
                HotspotRecorder s = probe.getSettings();
                s.remapIds(oldIds, newIds, defs);
                modified |= s.isRunning();
            }
        }
        if (modified) {
            Map<BaseEntry, BaseEntry> map = threadMap.get();
            for (int i = 0; i < oldIds.length; i++) {
                remapBucket(oldIds[i], newIds[i], defs, map);
            }
        }
    }

    /**
     * Removes the old bucket and moves its entries under newId, taking each entry out of the map
     * before its probe id changes. With defs, entries below count are recorded again and may merge
     * into an existing bucket for newId. Entries from count on are appended only if a bucket for
     * newId exists by then, and are dropped otherwise. For example, count 3 and length 5
     * re-records 0 to 2 and appends 3 and 4. Without defs, the whole bucket is stored under newId,
     * replacing any bucket already there.
     */
    private static void remapBucket(int oldId, int newId, boolean defs, Map<BaseEntry, BaseEntry> map) {
        EventBucket bucket = buckets.remove(Integer.valueOf(oldId));
        if (bucket != null) {
            if (defs) {
                BaseEntry events[] = bucket.events;
                if (events != null) {
                    int i;
                    // Entries below the bucket's count are recorded again, the rest are appended to the new bucket.
                    for (i = 0; i < events.length && i < bucket.count; i++) {
                        BaseEntry entry = events[i];
                        if (entry != null) {
                            map.remove(entry);
                            entry.setProbeId(newId);
                            recordEvent(entry);
                        }
                    }
                    for (int c = bucket.count; c < events.length; c++) {
                        BaseEntry event = events[c];
                        if (event != null) {
                            map.remove(event);
                            event.setProbeId(newId);
                            EventBucket newBucket = buckets.get(newId);
                            if (newBucket != null)
                                newBucket.append(event);
                        }
                    }
                }
            } else {
                BaseEntry events[] = bucket.events;
                if (events != null) {
                    for (BaseEntry event : events) {
                        if (event != null) {
                            map.remove(event);
                            event.setProbeId(newId);
                        }
                    }
                }
                buckets.put(newId, bucket);
            }
        }
    }

    /**
     * Unless remove is set, the output starts with the enabled flag, which is false for a null
     * table. A null table then gives only the terminator from writeProbes. Returns null on
     * failure.
     */
    public static byte[] saveState(ProbeTable tableControl, boolean remove) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (!remove) {
                out.writeBoolean(tableControl == null ? false : tableControl.enabled);
            }
            writeProbes(tableControl == null ? null : tableControl.probeArray, out);
            return bytes.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Writes a boolean-continued list. For each non-pass-through probe it writes true, then name,
     * depth, a descriptor-present flag and the descriptor. A final false ends the list, and the
     * terminator is written even for a null array.
     */
    public static void writeProbes(CalleeProbe[] probes, DataOutputStream out) throws IOException {
        if (probes != null) {
            for (CalleeProbe probe : probes) {
                if (!probe.isPassThrough()) {
                    out.writeBoolean(true);
                    out.writeUTF(probe.getName());
                    out.writeInt(probe.getDepth());
                    ChartDescriptor descriptor = probe.getConfig();
                    if (descriptor == null) {
                        out.writeBoolean(false);
                    } else {
                        out.writeBoolean(true);
                        descriptor.write(out);
                    }
                }
            }
        }

        out.writeBoolean(false);
    }

    /**
     * Before protocol 0x1e, the input is an int count followed by (int code, UTF name) pairs, and
     * three built-in probes with ids -1, -2 and -3 come first. From 0x1e on, records run until a
     * false flag, each holding a name, an int code and an optional descriptor. replaceAll sits
     * outside the try, so on a parse failure the probes read so far are still installed.
     */
    static void readProbes(ProbeTable tableControl, byte[] cfgProbes, int protocolVersion) {
        List<CalleeProbe> newProbes = new ArrayList<>();
        try {
            DataInput in = new DataInputStream(new ByteArrayInputStream(cfgProbes));
            // older protocol versions
            if (protocolVersion < 0x1e) {
                newProbes.add(new CalleeProbe("builtin.JdbcProbe", RecordedCallee.class,
                        new ChartDescriptorWrapper(MetricBuilder.create("JDBC").setEnabled(true)), -1));
                newProbes.add(new CalleeProbe("builtin.JmsProbe", RecordedCallee.class,
                        new ChartDescriptorWrapper(MetricBuilder.create("JMS").setEnabled(true)), -2));
                newProbes.add(new CalleeProbe("builtin.JndiProbe", RecordedCallee.class,
                        new ChartDescriptorWrapper(MetricBuilder.create("JNDI").setEnabled(true)), -3));
                int num_probes = in.readInt();
                for (int i = 0; i < num_probes; i++) {
                    int probeTypeCode = in.readInt();
                    String probeTypeString = in.readUTF();
                    newProbes.add(new CalleeProbe("probe" + probeTypeCode, RecordedCallee.class,
                            new ChartDescriptorWrapper(MetricBuilder.create(probeTypeString).setEnabled(true)), probeTypeCode));
                }
            } else {
                boolean hasMore = in.readBoolean();
                while (hasMore) {
                    String probeTypeString = in.readUTF();
                    int probeTypeCode = in.readInt();
                    boolean chartDescriptorAvailable = in.readBoolean();
                    ChartDescriptor chartDescriptor = null;
                    if (chartDescriptorAvailable) {
                        chartDescriptor = new ChartDescriptor();
                        chartDescriptor.read(in, probeTypeString, protocolVersion);
                    }
                    CalleeProbe probe = new CalleeProbe(probeTypeString, RecordedCallee.class,
                            new ChartDescriptorWrapper(chartDescriptor), probeTypeCode);
                    newProbes.add(probe);
                    hasMore = in.readBoolean();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        tableControl.replaceAll(newProbes);
    }

    /**
     * Marks every symbol as not yet written. The next captureDelta then sends each symbol
     * referenced by its events again.
     */
    public static void clearSymbolFlags() {
        try {
            for (ProbeRecord record : symbols.values()) {
                record.setEnabled(false);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Command 87 reads a name and two booleans for updateProbe. Command 90 reads a name, a boolean
     * and metadata with no size limit for defineProbe. Any other code only prints a message, and
     * failures are printed rather than thrown.
     */
    static void handleCommand(int command, byte[] payload) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            if (command == 87) {
                String probeName = in.readUTF();
                boolean instrument = in.readBoolean();
                boolean retransform = in.readBoolean();
                AgentControl
                        .updateProbe(probeName, instrument, retransform, false);
            } else if (command == 90) {
                String probeName = in.readUTF();
                boolean instrument = in.readBoolean();
                FrontendProbeMetaData details = new FrontendProbeMetaData();
                details.readFields(in, Integer.MAX_VALUE);
                AgentControl
                        .defineProbe(probeName, details, instrument, false);
            } else {
                System.err.println("JProfiler> unknown probe command " + command);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reuses the session's buffer and resets it first, so output from an earlier call is
     * discarded. Only non-pass-through probes that have data are written, each as true, name and
     * state, followed by a final false.
     */
    static byte[] dumpState() {
        try {
            session.bytes.reset();
            DataOutputStream out = session.out;
            CalleeProbe[] probes = getSession().probeArray;
            for (CalleeProbe probe : probes) {
                if (!probe.isPassThrough() && probe.getSettings().hasData()) {
                    out.writeBoolean(true);
                    out.writeUTF(probe.getName());
                    probe.getSettings().writeState(out, true);
                }
            }
            out.writeBoolean(false);
            return session.bytes.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * The file path is derived from cfgProbes only on the first call. Later calls reuse the label
     * and ignore the argument. The collector lock keeps the sample list and the probe states
     * consistent with sample(). Returns false on any failure, and the stream is closed in every
     * case.
     */
    static boolean saveToFile(ProbeTable tableControl, byte[] cfgProbes) {
        try {
                if (tableControl.label == null) {
                    tableControl.label = FileSupport.toPath(cfgProbes);
                    ConfigKeys.prepareFile(new File(tableControl.label));
                }
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tableControl.label)));
                try {
                    SampleHistogram collector = tableControl.collector;
                    synchronized (collector) {
                        out.writeInt(collector.size());
                        for (int i = 0; i < collector.size(); i++) {
                            out.writeInt(collector.get(i));
                        }
                        for (CalleeProbe probe : tableControl.probeArray) {
                            if (!probe.isPassThrough()) {
                                HotspotRecorder s = probe.getSettings();
                                if (s.hasData()) {
                                    out.writeBoolean(true);
                                    out.writeUTF(probe.getName());
                                    s.writeState(out, true);
                                }
                            }
                        }
                        out.writeBoolean(false);
                    }
                } finally {
                    out.close();
                }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when no probe has that name, though the label may already be set by then. After
     * the probe data comes every symbol that writeData gathered, each marked as written. Element 0
     * holds the accumulator's histogram array and element 1 the summary values in iteration order.
     */
    static Object[] captureProbe(ProbeTable tableControl, String probeName, byte[] cfgFile, CallStack[] callStacks) {
        try {
                if (tableControl.label == null) {
                    tableControl.label = FileSupport.toPath(cfgFile);
                    ConfigKeys.prepareFile(new File(tableControl.label));
                }
                Object[] results = new Object[2];
                CalleeProbe probe = tableControl.findProbe(probeName);
                if (probe == null) {
                    return null;
                }
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tableControl.label)));
                HotspotRecorder.Accumulator acc = new HotspotRecorder.Accumulator(tableControl.stats);
                try {
                    Set<ProbeRecord> written = new HashSet<>();
                    byte[] buffer = new byte[8];
                    probe.getSettings().writeData(out, buffer, acc, true, written, callStacks);
                    for (Iterator<ProbeRecord> it = written.iterator(); it.hasNext(); ) {
                        ProbeRecord record = it.next();
                        out.writeBoolean(true);
                        record.writeTo(out);
                        record.setEnabled(true);
                    }
                    out.writeBoolean(false);
                } finally {
                    out.close();
                }
                results[0] = acc.getHistogram().toArray();
                long[] pstatistics = new long[acc.getSummary().size()];
                LongIterator it = acc.getSummary().longIterator();
                for (int ix = 0; it.hasNext(); ix++) {
                    pstatistics[ix] = it.next();
                }
                results[1] = pstatistics;
            return results;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Writes three false-terminated sections: events for the given ids, events for the negated
     * ids, and symbols not yet written. The negation works in place, so the caller's array holds
     * negated ids afterwards, for example 5 becomes -5. Snapshots are cleared after each collect.
     */
    static byte[] captureDelta(ProbeTable tableControl, int[] baseEventIds) {
        try {
            Collection<BaseEntry> baseEventDelta = tableControl.snapshots.collect(tableControl.probesById, baseEventIds);
            tableControl.bytes.reset();
            Set<ProbeRecord> symbolsToWrite = new HashSet<ProbeRecord>();
            writeEvents(tableControl, baseEventDelta, symbolsToWrite);
            tableControl.snapshots.clear();
            tableControl.out.writeBoolean(false);
            for (int i = 0; i < baseEventIds.length; i++) {
                baseEventIds[i] = -baseEventIds[i];
            }
            writeEvents(tableControl, tableControl.snapshots.collect(tableControl.probesById, baseEventIds), symbolsToWrite);
            tableControl.snapshots.clear();
            tableControl.out.writeBoolean(false);
            for (Iterator<ProbeRecord> it = symbolsToWrite.iterator(); it.hasNext(); ) {
                ProbeRecord sym = it.next();
                if (!sym.isEnabled()) {
                    tableControl.out.writeBoolean(true);
                    sym.writeTo(tableControl.out);
                    sym.setEnabled(true);
                }
            }
            tableControl.out.writeBoolean(false);
            return tableControl.bytes.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Skips events with count 0 and gathers the symbols of the written events for the caller's
     * symbol section.
     */
    private static void writeEvents(ProbeTable tableControl, Collection<BaseEntry> events, Set<ProbeRecord> symbols)
            throws IOException {
        for (Iterator<BaseEntry> it = events.iterator(); it.hasNext(); ) {
            BaseEntry e = it.next();
            if (e.getCount() > 0) {
                tableControl.out.writeBoolean(true);
                e.write(tableControl.out);
                if (e.getSymbol() != null) {
                    symbols.add((ProbeRecord) e.getSymbol());
                }
            }
        }
    }

    /**
     * Uses the same header as saveToFile, an int count followed by each collected sample, held
     * under the collector lock.
     */
    private static void writeAllProbes(DataOutputStream out, Set<ProbeRecord> writtenSymbols, CallStack[] callStacks)
            throws IOException {
        SampleHistogram collector = session.collector;
        synchronized (collector) {
            out.writeInt(collector.size());
            for (int i = 0; i < collector.size(); i++) {
                out.writeInt(collector.get(i));
            }
            byte[] buffer = new byte[8];
            for (CalleeProbe probe : getSession().probeArray) {
                writeProbe(out, writtenSymbols, buffer, probe, callStacks);
            }
            out.writeBoolean(false);
        }
    }

    /**
     * Writes data, flags, state and samples in that fixed order, and a reader must follow it.
     * Unlike saveToFile, this writes even probes whose recorder reports no data.
     */
    private static void writeProbe(DataOutputStream out, Set<ProbeRecord> writtenSymbols, byte[] buffer, CalleeProbe probe,
                                   CallStack[] callStacks) throws IOException {
        if (!probe.isPassThrough()) {
            out.writeBoolean(true);
            out.writeUTF(probe.getName());
            probe.getSettings().writeData(out, buffer, null, false, writtenSymbols, callStacks);
            probe.getSettings().writeFlags(out);
            probe.getSettings().writeState(out, false);
            probe.getSettings().writeSamples(out);
        }
    }

    /**
     * Returns whether a stream was open and always leaves both fields null. A close failure goes
     * through printError.
     */
    static boolean closeStream() {
        boolean streamOpen = outputStream != null;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable t) {
                printError(t);
            }
        }
        outputStream = null;
        writtenSymbols = null;
        return streamOpen;
    }

    /**
     * Does nothing without an open stream. Writes the events with a count above 0 and a false,
     * then every current symbol. Each current symbol is removed from writtenSymbols, so the second
     * loop writes only symbols from the opening snapshot that are no longer in the table. A
     * failure closes the stream.
     */
    static void flushStream() {
        if (outputStream != null) {
            try {
                for (EventBucket bucket : buckets.values()) {
                    if (bucket != null) {
                        BaseEntry[] events = bucket.events;
                        if (events != null) {
                            for (BaseEntry event : events) {
                                if (event != null && event.getCount() > 0) {
                                    outputStream.writeBoolean(true);
                                    event.writeFull(outputStream, false);
                                }
                            }
                        }
                    }
                }

                outputStream.writeBoolean(false);
                for (ProbeRecord newSymbol : symbols.values()) {
                    outputStream.writeBoolean(true);
                    newSymbol.writeTo(outputStream);
                    writtenSymbols.remove(newSymbol);
                }
                for (ProbeRecord oldSymbol : writtenSymbols) {
                    outputStream.writeBoolean(true);
                    oldSymbol.writeTo(outputStream);
                }
                outputStream.writeBoolean(false);
            } catch (Throwable t) {
                printError(t);
            }
        }
    }


    /**
     * Opens the file and writes a full initial snapshot, recording the symbols it emits in
     * writtenSymbols for flushStream. On failure printError closes and nulls both fields.
     */
    static void openStream(byte[] cfgOutputFile, CallStack[] callStacks) {
        try {
            outputStream = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(FileSupport.toPath(cfgOutputFile))));
            writtenSymbols = new HashSet<ProbeRecord>();
            writeAllProbes(outputStream, writtenSymbols, callStacks);
            buckets.values().iterator();
        } catch (Throwable t) {
            printError(t);
        }
    }

    /**
     * A failing close, including the case where the stream was never opened, is swallowed so that
     * both fields still end up null.
     */
    private static void printError(Throwable t) {
        t.printStackTrace();
        try {
            outputStream.close();
        } catch (Throwable ignore) {
        }
        outputStream = null;
        writtenSymbols = null;
    }

    /**
     * Returns 0 when no probe has that name.
     */
    static long probeValue(ProbeTable tableControl, String probeName, int valueType) {
        CalleeProbe probe = tableControl.findProbe(probeName);
        if (probe != null) {
            return probe.getSettings().keyIdOf(valueType);
        } else {
            return 0L;
        }
    }

    /**
     * The first call only starts the clock and interrupts the sampler, which moves it from 1000 ms
     * to 100 ms sleeps. Later calls apply pending work on each non-pass-through recorder, passing
     * the collector size. When any recorder returns true, the elapsed time is recorded in 10 ms
     * units, so a start at 1000 and a now of 1250 records 25.
     */
    public static void sample() {
        SampleHistogram collector = session.collector;
        synchronized (collector) {
            long now = System.currentTimeMillis();
            if (samplingStart == -1L) {
                samplingStart = now;
                sampler.interrupt();
            } else {
                int freeBitMask = collector.size();
                boolean anyMemory = false;
                for (CalleeProbe probe : getSession().probeArray) {
                    if (!probe.isPassThrough()) {
                        HotspotRecorder settings = probe.getSettings();
                        boolean hasMemory = settings.applyPending(freeBitMask);
                        anyMemory = hasMemory || anyMemory;
                    }
                }
                if (anyMemory) {
                    int value = (int) ((now - samplingStart) / 10L);
                    collector.record(value);
                }
            }
        }
    }

    /**
     * Caps fall back to their current values. An empty or missing "enabled" keeps the probe state,
     * "true" in any case enables it, and any other text disables it. The finally block runs even
     * when parsing fails: it restarts stopped recorders and, when logging is enabled, starts the
     * sampler once. The start call throws on a second attempt and that is ignored, and the
     * interrupt wakes the sampler.
     */
    public static void applyConfig(ConfigNode cfg, boolean hotswap) {
        try {
            setCaps(cfg.getInt("perThreadEventCap", getPerThreadEventCap()),
                    cfg.getInt("payloadCap", payloadCap));
            Vector<ConfigNode> probeNodes = ConfigKeys.getChild(cfg, "probes").getChildren();
            for (ConfigNode probeNode : probeNodes) {
                String probeName = probeNode.getString("name");
                if (probeName != null) {
                    CalleeProbe probe = session.findProbe(probeName);
                    if (probe != null) {
                        String enabledString = probeNode.getString("enabled");
                        ProbeState newContext = ProbeState.UNCHANGED;
                        if (enabledString != null && enabledString.length() > 0) {
                            newContext = Boolean.parseBoolean(enabledString) ? ProbeState.ENABLED
                                    : ProbeState.DISABLED;
                        }
                        ConfigurableProbe settings = ConfigKeys.probeForName(probeName);
                        if (settings != null) {
                            settings.readScripts(probeNode);
                        }
                        probe.configure(settings, newContext, hotswap);
                        probe.getSettings().setForceSnapshot(probeNode.getBoolean("annotatePayloads", false));
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            CalleeProbe[] probes = getSession().probeArray;

            for (CalleeProbe probe : probes) {
                HotspotRecorder s = probe.getSettings();

                if (!s.isRunning()) {
                    s.restart();
                }
            }
            if (ProbeLog.isEnabled()) {
                sampler.setProbes(probes);
                if (!sampler.isAlive()) {
                    try {
                        sampler.start();
                    } catch (Throwable ignore) {
                    }
                }
                sampler.interrupt();
            }
        }
    }

    /**
     * Never rethrows, because the flag passed is false; anything thrown is printed.
     */
    public static void reportError(Throwable e) {
        try {
            reportOrRethrow(e, false);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * Rethrows only when asked to and only for a ProbeException, throwing its cause; a null cause
     * ends in a NullPointerException. Otherwise the error is logged, and a logging failure is
     * swallowed.
     */
    public static void reportOrRethrow(Throwable e, boolean rethrow) throws Throwable {
        if ((rethrow) && ((e instanceof ProbeException))) {
            throw e.getCause();
        }
        try {
            ProbeLog.logError(e);
        } catch (Throwable ex) {
        }
    }

    /**
     * Equality and hashCode use only probeId, so two references with different times or depths are
     * equal.
     */
    public static class TimedReference implements Serializable {
        private int probeId;
        private long time;
        private int refCount;
        private int depth;

        public TimedReference() {
        }

        public TimedReference(int probeId) {
            this.probeId = probeId;
            this.refCount = 1;
        }

        /**
         * On little-endian hosts the time is stored byte-reversed, and on 32-bit JVMs only the low
         * 32 bits are reversed. On big-endian hosts it is stored unchanged.
         */
        public TimedReference(int probeId, long time) {
            this(probeId);
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                if (is32Bit) {
                    this.time = swapIntBytes((int) time);
                } else {
                    this.time = swapLongBytes(time);
                }
            } else {
                this.time = time;
            }
        }

        public TimedReference(TimedReference timedReference) {
            probeId = timedReference.probeId;
            time = timedReference.time;
            refCount = timedReference.refCount;
            depth = timedReference.depth;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public int getDepth() {
            return depth;
        }

        public void setDepth(int depth) {
            this.depth = depth;
        }

        /**
         * A refCount of -1 is a sticky invalid state that retain and release leave as it is. For
         * example, new TimedReference(7) starts at 1, retain makes it 2, and the second release
         * returns true at 0.
         */
        public void retain() {
            if (refCount != -1) {
                refCount++;
            }
        }

        public boolean release() {
            if (refCount != -1) {
                refCount--;
            }
            return refCount == 0;
        }

        public void invalidate() {
            refCount = -1;
        }

        public int getProbeId() {
            return probeId;
        }

        /**
         * Leaves refCount and depth as they were.
         */
        public TimedReference reset(int probeId, long time) {
            this.probeId = probeId;
            this.time = time;
            return this;
        }

        @Override
        public String toString() {
            // Numbers are written in base 36, so probeId 35, time 36 and depth 2 give "C1:z:10:2".
            return "C1:" + Integer.toString(probeId, 36) + ":" + Long.toString(time, 36) + ":" + depth;
        }

        public String key() {
            // Puts the agent session id between the probe id and the time.
            return buildKey(probeId, AgentControl.getSessionId(), time, depth);
        }

        public static String buildKey(int probeId, long probeValueKey, long time, int depth) {
            return "R1:" + Integer.toString(probeId, 36) + ":" + Long.toString(probeValueKey, 36) + ":"
                    + Long.toString(time, 36) + ":" + depth;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TimedReference)) {
                return false;
            }
            TimedReference ref = (TimedReference) o;
            if (probeId != ref.probeId)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            return probeId;
        }
    }

    /**
     * Swaps the two bytes of a short. swapIntBytes and swapLongBytes build on it by swapping
     * halves, so 0x11223344 becomes 0x44332211.
     */
    private static short swapShortBytes(short value) {
        return (short) (value << 8 | value >> 8 & 0xFF);
    }

    private static int swapIntBytes(int value) {
        return swapShortBytes((short) value) << 16 | swapShortBytes((short) (value >> 16)) & 0xFFFF;
    }

    private static long swapLongBytes(long value) {
        return (long) swapIntBytes((int) value) << 32 | swapIntBytes((int) (value >> 32)) & 0xFFFFFFFFL;
    }

    /**
     * A daemon, so it does not keep the JVM alive; applyConfig sets its probes before starting it.
     */
    private static class SamplerThread extends Thread {
        private CalleeProbe[] probes;

        private SamplerThread() {
            super("_jprofiler_control_sampler");
            setDaemon(true);
        }

        public void setProbes(CalleeProbe[] probes) {
            this.probes = probes;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Polls every 100 ms once the clock has started and every second before that.
                    // Interrupts from sample and applyConfig only cut a sleep short.
                    Thread.sleep(samplingStart != -1L ? 100L : 1000L);
                } catch (InterruptedException localInterruptedException) {
                }
                // samplingStart is read once per pass, so the check and the elapsed time use the
                // same value even if resetAll sets it to -1 meanwhile.
                long sampleDelta = samplingStart;
                if (sampleDelta > -1L) {
                    sampleDelta = System.currentTimeMillis() - sampleDelta;
                    for (CalleeProbe probe : probes) {
                        if (!probe.isPassThrough()) {
                            HotspotRecorder s = probe.getSettings();

                            s.sample(sampleDelta);
                        }
                    }
                } else {
                    // Before the clock starts, recorders are only notified, never sampled.
                    for (CalleeProbe probe : probes) {
                        if (!probe.isPassThrough()) {
                            HotspotRecorder s = probe.getSettings();

                            s.notifyListener();
                        }
                    }
                }
            }
        }
    }
}
