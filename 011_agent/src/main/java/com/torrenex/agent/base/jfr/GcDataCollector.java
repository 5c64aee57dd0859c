/*
 * Gathers GC and other JFR event data from a RecordingStream into static buffers and hands it out
 * as snapshots. setTimeOffset opens the stream, registers the handlers and starts the stream on a
 * daemon thread. The handlers run on that thread and add to the lists and accumulators while
 * holding the gcEvents monitor, which takeSnapshot also holds while copying and optionally
 * clearing. setEnabled closes the stream, after which setTimeOffset can open a new one. All state
 * is static, so every instance shares one stream and one set of buffers.
 */
package com.torrenex.agent.base.jfr;

import com.torrenex.agent.base.jfr.model.GcEvent;
import com.torrenex.agent.base.jfr.model.GcPhasePause;
import com.torrenex.agent.base.jfr.model.HeapSummary;
import com.torrenex.agent.base.jfr.model.JfrSnapshot;
import com.torrenex.agent.base.jfr.model.MetaspaceSummary;
import com.torrenex.agent.core.stats.Accumulator;
import com.torrenex.agent.core.stats.RingAccumulator;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.concurrent.GuardedBy;

import jdk.jfr.EventSettings;
import jdk.jfr.FlightRecorder;
import jdk.jfr.ValueDescriptor;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedObject;
import jdk.jfr.consumer.RecordingStream;

import org.jetbrains.annotations.NotNull;

class GcDataCollector implements JfrBridge.JfrRecorder {

    /**
     * Shared zero-length arrays passed to toArray, which then allocates a correctly sized array of
     * the right type.
     */
    public static final HeapSummary[] EMPTY_HEAP_SUMMARIES = new HeapSummary[0];
    public static final MetaspaceSummary[] EMPTY_METASPACE_SUMMARIES = new MetaspaceSummary[0];
    public static final GcEvent[] EMPTY_GC_EVENTS = new GcEvent[0];

    /**
     * The single open stream, or null when none is open. It is set and cleared only inside the
     * synchronized setTimeOffset and setEnabled.
     */
    private static RecordingStream recordingStream;
    @GuardedBy("garbageCollectionEvents")
    private static final List<GcEvent> gcEvents = new ArrayList<>();
    @GuardedBy("garbageCollectionEvents")
    private static final List<HeapSummary> heapSummaries = new ArrayList<>();
    @GuardedBy("garbageCollectionEvents")
    private static final List<MetaspaceSummary> metaspaceSummaries = new ArrayList<>();
    @GuardedBy("garbageCollectionEvents")
    private static final List<GcPhasePause> gcPhasePauses = new ArrayList<>();
    /**
     * Latest value of each field seen by collectEventFields, keyed by event prefix plus field
     * name.
     */
    @GuardedBy("garbageCollectionEvents")
    private static final Map<String, Object> eventValues = new HashMap<>();

    @GuardedBy("garbageCollectionEvents")
    private static final Accumulator referenceCounter = new RingAccumulator();
    @GuardedBy("garbageCollectionEvents")
    private static EventFieldCollector valueCollector;

    @GuardedBy("garbageCollectionEvents")
    private static final Accumulator phasePauseDurations = new RingAccumulator(100);
    @GuardedBy("garbageCollectionEvents")
    private static final Accumulator youngGcDurations = new RingAccumulator(100);
    @GuardedBy("garbageCollectionEvents")
    private static final Accumulator oldGcDurations = new RingAccumulator(100);

    /**
     * Set when a stream is opened and cleared by a clearing snapshot; it tells the snapshot reader
     * whether recording was active during the period.
     */
    @GuardedBy("garbageCollectionEvents")
    private static boolean recordingActive = false;
    /**
     * True from setTimeOffset until the next setEnabled call; written out as part of a full
     * writeSnapshot.
     */
    private static volatile boolean running;
    /**
     * Only setTimeOffset writes it, setting it to true; it is reported by a header-only
     * writeSnapshot.
     */
    private static volatile boolean dirty;
    /**
     * Reports a start once: set on start, or on setEnabled(true) while running, and cleared after
     * each full writeSnapshot.
     */
    private static volatile boolean wasStarted;

    @Override
    public JfrSnapshot takeSnapshot(boolean clear) {
        // Copies every buffer under the same lock the handlers use, so a snapshot never shows an
        // event half added. The EventFieldCollector lock is taken inside this one, giving a fixed
        // gcEvents-then-valuesByName order.
        synchronized (gcEvents) {
            final EventFieldCollector vc = valueCollector;

            final JfrSnapshot result = new JfrSnapshot(
                    recordingActive,
                    gcEvents.toArray(EMPTY_GC_EVENTS),
                    heapSummaries.toArray(EMPTY_HEAP_SUMMARIES),
                    metaspaceSummaries.toArray(EMPTY_METASPACE_SUMMARIES),
                    gcPhasePauses.toArray(new GcPhasePause[0]),
                    referenceCounter.getSnapshot(),
                    phasePauseDurations.getSnapshot(),
                    youngGcDurations.getSnapshot(),
                    oldGcDurations.getSnapshot(),
                    vc == null ? Collections.emptyMap() : vc.getValues(clear),
                    eventValues.isEmpty() ? Collections.emptyMap() : new HashMap<>(eventValues));

            // Clearing after the copy means the next snapshot holds only events that arrive later.
            if (clear) {
                recordingActive = false;
                clearBuffers();
            }
            return result;
        }
    }

    @GuardedBy("garbageCollectionEvents")
    private static void clearBuffers() {
        gcEvents.clear();
        heapSummaries.clear();
        metaspaceSummaries.clear();
        gcPhasePauses.clear();
        referenceCounter.clear();
        phasePauseDurations.clear();
        youngGcDurations.clear();
        oldGcDurations.clear();
        eventValues.clear();
    }

    @Override
    public synchronized void setEnabled(boolean enabled) {
        boolean doReset = running;
        running = false;

        if (doReset && enabled) {
            wasStarted = true;
        }
        if (recordingStream != null) {
            recordingStream.close();
            recordingStream = null;
        }
    }

    @Override
    public void writeSnapshot(DataOutputStream out, boolean headerOnly) throws IOException {
        if (headerOnly) {
            out.writeBoolean(dirty);
        } else {
            out.writeBoolean(running);
            out.writeBoolean(wasStarted);
            wasStarted = false;
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public synchronized void setTimeOffset(long microsToCurrentTime) {
        if (recordingStream != null) {
            return;
        }
        // These flags are set before the try, so they stay set even if opening the stream fails.
        running = true;
        wasStarted = true;
        dirty = true;

        try {
            // Stack traces are dropped from the enabled events when FlightRecorder has no other
            // recordings.
            boolean skipStacks = FlightRecorder.getFlightRecorder().getRecordings().isEmpty();

            recordingStream = new RecordingStream();

            // All handlers must be registered before start, which is called below on the new
            // thread.
            registerGcEvents(microsToCurrentTime, skipStacks);

            for (String eventName : JfrEvents.FIELD_EVENTS) {
                collectEventFields(eventName, skipStacks);
            }
            // Clearing here drops data from any earlier stream. The new EventFieldCollector adds
            // its own handlers to the same stream.
            synchronized (gcEvents) {
                recordingActive = true;
                clearBuffers();
                valueCollector = new EventFieldCollector(recordingStream, skipStacks);
            }

            // A local copy is used because setEnabled may null the field before the thread runs.
            final RecordingStream stream = recordingStream;
            // start blocks until the stream is closed, so it runs on its own daemon thread that
            // does not keep the JVM alive.
            Thread t = new Thread(() -> stream.start(), "_jprofiler_jfr_streaming");
            t.setDaemon(true);
            t.start();
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * Stores each field of the event except startTime under eventPrefix + field name. A later
     * event overwrites the earlier value, so only the latest one is kept.
     */
    private void collectEventFields(String eventName, boolean skipStacks) {
        configureEvent(eventName, recordingStream, skipStacks);
        String eventPrefix = JfrEvents.eventPrefix(eventName);
        recordingStream.onEvent(eventName, event -> {
            for (ValueDescriptor field : event.getFields()) {
                // every field except the start time is stored
                if (!"startTime".equals(field.getName())) {
                    synchronized (gcEvents) {
                        eventValues.put(eventPrefix + field.getName(), event.getValue(field.getName()));
                    }
                }
            }
        });
    }

    private static void registerGcEvents(long microsToCurrentTime, boolean skipStacks) {
        enableEvent("jdk.GarbageCollection", skipStacks);
        recordingStream.onEvent("jdk.GarbageCollection", event -> {
            final int gcId = event.getInt("gcId");
            final Instant startTimeInstant = event.getStartTime();
            // start time in microseconds, shifted by the offset
            final long startTime = startTimeInstant.getEpochSecond() * 1000L * 1000L + startTimeInstant.getNano() / 1000 + microsToCurrentTime;
            // Pause sums, longest pause and total duration are all kept in nanoseconds.
            final long pausePhases = event.getDuration("sumOfPauses").toNanos();
            final long longestPause = event.getDuration("longestPause").toNanos();
            final long duration = event.getDuration().toNanos();
            final String name = event.getString("name");
            final String cause = event.getString("cause");

            synchronized (gcEvents) {
                gcEvents.add(new GcEvent(gcId, startTime, duration, pausePhases, longestPause, name, cause));
            }
        });

        enableEvent("jdk.GCReferenceStatistics", skipStacks);
        recordingStream.onEvent("jdk.GCReferenceStatistics", event -> {
            try {
                long sum = ReferenceStatistics.aggregate(event.getInt("gcId"), event.getString("type"), event.getLong("count"));

                // A zero result from ReferenceStatistics.aggregate is not added to the counter.
                if (sum != 0) {
                    synchronized (gcEvents) {
                        referenceCounter.add(sum);
                    }
                }
            } catch (Exception ex) {
                logException(ex);
            }
        });

        // One handler per pause level; the level number is stored with each GcPhasePause.
        enableEvent("jdk.GCPhasePauseLevel1", skipStacks);
        recordingStream.onEvent("jdk.GCPhasePauseLevel1", createPhasePauseHandler(1));
        enableEvent("jdk.GCPhasePauseLevel2", skipStacks);
        recordingStream.onEvent("jdk.GCPhasePauseLevel2", createPhasePauseHandler(2));
        enableEvent("jdk.GCPhasePauseLevel3", skipStacks);
        recordingStream.onEvent("jdk.GCPhasePauseLevel3", createPhasePauseHandler(3));
        enableEvent("jdk.GCPhasePauseLevel4", skipStacks);
        recordingStream.onEvent("jdk.GCPhasePauseLevel4", createPhasePauseHandler(4));

        enableEvent("jdk.GCHeapSummary", skipStacks);
        recordingStream.onEvent("jdk.GCHeapSummary", event -> {
            try {
                final int gcId = event.getInt("gcId");
                final boolean when = readGcWhen(event);
                final long heapUsed = event.getLong("heapUsed");

                final RecordedObject heapSpace = event.getValue("heapSpace");
                final long committedSize = heapSpace.getLong("committedSize");
                final long reservedSize = heapSpace.getLong("reservedSize");

                synchronized (gcEvents) {
                    heapSummaries.add(new HeapSummary(gcId, when, heapUsed, committedSize, reservedSize));
                }
            } catch (Exception ex) {
                logException(ex);
            }
        });

        enableEvent("jdk.MetaspaceSummary", skipStacks);
        recordingStream.onEvent("jdk.MetaspaceSummary", event -> {
            try {
                final int gcId = event.getInt("gcId");
                final boolean when = readGcWhen(event);

                // -1 marks a value that could not be read. Each of the three sub-objects is read
                // in its own try, so one failure does not lose the others.
                long metaCommitted = -1;
                long metaUsed = -1;
                long metaReserved = -1;
                try {
                    final RecordedObject meta = event.getValue("metaspace");
                    metaCommitted = meta.getLong("committed");
                    metaUsed = meta.getLong("used");
                    metaReserved = meta.getLong("reserved");
                } catch (Exception ex) {
                    logException(ex);
                }

                long dataCommitted = -1;
                long dataUsed = -1;
                long dataReserved = -1;
                try {
                    final RecordedObject data = event.getValue("dataSpace");
                    dataCommitted = data.getLong("committed");
                    dataUsed = data.getLong("used");
                    dataReserved = data.getLong("reserved");
                } catch (Exception ex) {
                    logException(ex);
                }

                long classCommitted = -1;
                long classUsed = -1;
                long classReserved = -1;
                try {
                    final RecordedObject classData = event.getValue("classSpace");
                    classCommitted = classData.getLong("committed");
                    classUsed = classData.getLong("used");
                    classReserved = classData.getLong("reserved");
                } catch (Exception ex) {
                    logException(ex);
                }

                synchronized (gcEvents) {
                    metaspaceSummaries.add(new MetaspaceSummary(gcId, when,
                            metaCommitted, metaUsed, metaReserved,
                            dataCommitted, dataUsed, dataReserved,
                            classCommitted, classUsed, classReserved));
                }
            } catch (Exception ex) {
                logException(ex);
            }
        });

        registerDurationEvent("jdk.YoungGarbageCollection", youngGcDurations, skipStacks);
        registerDurationEvent("jdk.OldGarbageCollection", oldGcDurations, skipStacks);
        registerDurationEvent("jdk.GCPhasePause", phasePauseDurations, skipStacks);
    }

    /**
     * Adds each event's duration in nanoseconds to the given accumulator under the shared lock.
     */
    private static void registerDurationEvent(String eventName, Accumulator durations, boolean skipStacks) {
        enableEvent(eventName, skipStacks);
        recordingStream.onEvent(eventName, event -> {
            try {
                long duration = event.getDuration().toNanos();

                synchronized (gcEvents) {
                    durations.add(duration);
                }
            } catch (Exception ex) {
                logException(ex);
            }
        });
    }

    private static void enableEvent(String name, boolean skipStacks) {
        EventSettings set = recordingStream.enable(name);
        if (skipStacks) {
            set.withoutStackTrace();
        }
    }

    /**
     * Unlike enableEvent, this also sets period to beginChunk and works on any stream passed in;
     * EventFieldCollector uses it as well.
     */
    static void configureEvent(String eventName, RecordingStream rs, boolean skipStacks) {
        EventSettings set = rs.enable(eventName).with("period", "beginChunk");

        if (skipStacks) {
            set.withoutStackTrace();
        }
    }

    private static boolean readGcWhen(RecordedEvent event) {
        return JfrEvents.parseWhen(event.getString("when"));
    }

    private static @NotNull Consumer<RecordedEvent> createPhasePauseHandler(int level) {
        return event -> {
            try {
                final int gcId = event.getInt("gcId");
                final long duration = event.getDuration().toNanos();
                final String name = event.getString("name");

                synchronized (gcEvents) {
                    gcPhasePauses.add(new GcPhasePause(gcId, level, name, duration));
                }
            } catch (Exception ex) {
                logException(ex);
            }
        };
    }

    /**
     * Exceptions are printed only when the named system property is true; otherwise they are
     * dropped.
     */
    static void logException(Exception ex) {
        if (Boolean.getBoolean("jprofiler.debugGCDataCollector")) {
            ex.printStackTrace();
        }
    }

    @Override
    public void reset() {
        setEnabled(false);
        synchronized (gcEvents) {
            gcEvents.clear();
        }
    }

}
