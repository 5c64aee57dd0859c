/*
 * Records one probe's events and hotspot data and writes them out as snapshots and spooled
 * recordings. Monitored objects are mapped to EventIds through a weak-key map, and onEvent turns
 * add, free and tag events into live entries, freed batches, per-thread record buffers and
 * telemetry counts. Filled buffers and freed ids go to one static writer queue, whose MethodWriter
 * and ObjectWriter spool them into rotating temp files. Hotspot nodes are merged by equality, and
 * a background thread folds low-wait payloads into consolidated nodes. Most mutable state is
 * guarded by `lock`, and setRecording(true) must run before events are kept because it creates
 * currentChunk and pendingEvents.
 */
package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.MethodHooks;
import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.base.Notifications;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.RuntimeSupport;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.probe.Aggregation;
import com.torrenex.agent.base.probe.ControlObjectType;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.ProbeEntry;
import com.torrenex.agent.base.probe2.ProbeFlags;
import com.torrenex.agent.base.probe2.ProbeRegistrar;
import com.torrenex.agent.base.probe2.ProbeRegistration;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.events.activation.Activation;
import com.torrenex.agent.base.events.activation.LegacyControl;
import com.torrenex.agent.base.calltree.BranchNode;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.DelegatingMetricHandleProvider;
import com.torrenex.agent.base.descriptors.EventId;
import com.torrenex.agent.base.descriptors.FlagCodes;
import com.torrenex.agent.base.descriptors.Listener;
import com.torrenex.agent.base.descriptors.ListenerRegistry;
import com.torrenex.agent.base.descriptors.MetricHandleProvider;
import com.torrenex.agent.base.descriptors.MetricSnapshot;
import com.torrenex.agent.base.descriptors.MetricSummary;
import com.torrenex.agent.base.descriptors.NodeData;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.TelemetryDescriptor;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.util.RotatingFile;
import com.torrenex.agent.base.util.log.DiagnosticLevel;
import com.torrenex.agent.common.collections.IndexSet;
import com.torrenex.agent.base.util.collections.primitive.IntIntHashMap;
import com.torrenex.agent.base.util.collections.primitive.IntIntMap;
import com.torrenex.agent.common.collections.IntList;

import com.google.common.collect.MapMaker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.NotNull;

public class EventRecorder extends AbstractRecorder {
  /**
   * Static, so the spool writes, resets and finishes of every recorder run in submission order on
   * one thread; a snapshot's finish task therefore runs after every write queued before it.
   */
  private static final TaskQueue eventWriterThread = new TaskQueue("_jprofiler_event_writer");
  /**
   * Flipped from false to true only once by compareAndSet and never set back here, so the
   * queue-size warning prints at most once per loaded class.
   */
  private static final AtomicBoolean queueWarned = new AtomicBoolean(false);

  public static final int KIND_ADD = 1;
  /**
   * Spool marker bytes: START opens a segment and is followed by an int, DATA precedes each entry
   * the spool's RecordStore emits, and FLUSH tells the reader that the store was cleared.
   */
  public static final int MARKER_START = 100;
  public static final int MARKER_DATA = 101;
  public static final int MARKER_FLUSH = 102;
  public static final int MARKER_END = 103;
  public static final int MARKER_EXTRA = 104;
  /**
   * Starting value of the static hotspotThreshold, the node count above which consolidation
   * starts.
   */
  public static final int DEFAULT_CAPACITY = 16384;
  public static final boolean DEFAULT_FLAG = false;
  /**
   * Default sampleInterval, and also the number of freed, unbatched ids collected before onEvent
   * hands the list to the writer thread.
   */
  public static final int DEFAULT_BATCH = 10000;
  public static final int CHUNK_SIZE = 1024;
  /**
   * Lower bound in megabytes for setProbeFileCap; the value is multiplied by 1,000,000, so the
   * smallest cap is 10,000,000 bytes.
   */
  public static final long MIN_THRESHOLD_MB = 10;
  /**
   * rotateIfNeeded writes a FLUSH marker and clears the spool's RecordStore once its total size
   * exceeds this, so entry definitions are sent again afterwards.
   */
  public static final int MAX_TELEMETRY_BYTES = 5_000_000;
  /**
   * addChunk drops a filled buffer when more tasks than this are waiting, which keeps memory
   * bounded while the writer falls behind; the default is 200.
   */
  private static final int EVENT_WRITER_QUEUE_SIZE = Integer.getInteger("jprofiler.eventWriterQueueSize", 200);
  /**
   * Byte limit passed with sampleInterval to a thread's acquireMonitor during detailed recording.
   */
  private static final int MAX_MONITOR_BYTES = 2_000_000;
  /**
   * Byte limit passed to RecordBuffer.reserve in applyChunkFilter; when reserve returns true the
   * merged chunk is queued.
   */
  private static final int MAX_CHUNK_BYTES = 8_000_000;

  /**
   * Null while not recording; setRecording(true) creates it and collectChunks swaps in a fresh one
   * after taking the filled one.
   */
  protected RecordBuffer currentChunk;
  /**
   * Freed ids that are not batched and not yet spooled; null until recording starts and after
   * reset, and replaced by a new list whenever it is handed off.
   */
  protected List<EventId> pendingEvents;
  /**
   * Ids of currently live objects keyed by id value; a free is only recorded for an id found here,
   * and fillTelemetry reports its size.
   */
  protected final Map<Integer, EventId> liveEntries;

  @GuardedBy("eventMonitor")
  private MethodWriter methodWriter = new MethodWriter();
  @GuardedBy("eventMonitor")
  private ObjectWriter objectWriter = new ObjectWriter();
  @GuardedBy("eventMonitor")
  private EventBatch batch = new EventBatch();
  // the monitor referred to as "eventMonitor"
  private final Object lock = new Object() { };

  /**
   * Lets at most one consolidator thread run at a time; it is cleared in the thread's finally
   * block, or right away if the thread cannot be started.
   */
  private final AtomicBoolean consolidating = new AtomicBoolean();
  /**
   * Passed to acquireMonitor and RecordBuffer.reserve, and sets new chunk capacity to twice the
   * interval plus 100, e.g. 10000 gives 20100.
   */
  private int sampleInterval = DEFAULT_BATCH;
  private boolean noConsolidation;
  private boolean heapDumpEnabled;
  private boolean includeStack;
  private boolean recording = false;
  private boolean detailedRecording = DEFAULT_FLAG;
  private boolean extendedRecording = DEFAULT_FLAG;
  /**
   * Set at each restart from recordingVisible and written by recordWithQuota and writeRecording,
   * which then clear it; true tells the reader that earlier spooled object data belongs to an old
   * recording.
   */
  protected boolean wasRecording = false;
  /**
   * Set at start when detailed recording is switched on again and a detailed recording was shown
   * before; written by the snapshot methods and cleared there.
   */
  protected boolean pendingMethodFlush = false;
  /**
   * Rotation time reported by ObjectWriter on the writer thread; -1 means no rotation since the
   * last reset, hence volatile.
   */
  protected volatile long lastTimestamp = -1;
  /**
   * Set by MethodWriter when its spool rotates and cleared by the writer resets queued at restart.
   */
  protected volatile boolean flushPending = false;
  /**
   * Both stay Long.MIN_VALUE until the first start; a start sets startTime to the counter and
   * endTime to Long.MAX_VALUE, and a stop or reset stores the real end.
   */
  protected long startTime = Long.MIN_VALUE;
  protected long endTime = Long.MIN_VALUE;
  /**
   * Change flags for the non-legacy control format; setRecording sets them and writeControlData
   * clears them after writing, so each change is sent once.
   */
  private boolean stateChanged = recording;
  private boolean detailedChanged = detailedRecording;
  private boolean extendedChanged = extendedRecording;
  /**
   * Legacy visibility flags; nothing in this class sets them back to false, so once a mode has
   * been used it stays reported.
   */
  private volatile boolean recordingVisible = recording;
  private volatile boolean detailedVisible = detailedRecording;
  private volatile boolean extendedVisible = extendedRecording;
  private volatile boolean telemetryRequested = false;

  /**
   * One IntList per legacy descriptor, created when recording starts; each fillTelemetry call
   * appends one int to every indexed bucket, and writeData with reset empties them.
   */
  protected IntList[] telemetryBuckets;
  /**
   * Filled by the target as TelemetryFiller on each sample and read in order by the type-1
   * descriptors; Long.MIN_VALUE is reported as 0.
   */
  private long[] telemetryValues;
  /**
   * Indexed by descriptor index, all three of the same length, and null unless the descriptor is
   * legacy with at least one telemetry descriptor.
   */
  private final LongAdder[] countAdders, sumAdders, valueAdders;
  /**
   * Definition id of the first sample stored in the current bucket batch; writeData sends it
   * before the buckets.
   */
  protected int telemetryIndex;
  /**
   * Next id handed out by resolveEntry under the lock; starts at 1 and is rolled back when the
   * event creator refuses an object.
   */
  private int nextEventId = 1;
  /**
   * Guava weak-key map, so keys compare by identity and entries disappear once the object is
   * collected; values are EventIds, the two sentinel ids or delegating providers.
   */
  private final Map<Object, MetricHandleProvider> entryMap;
  /**
   * Each node maps to itself so that a lookup with an equal node yields the canonical accumulator
   * that incoming nodes are merged into.
   */
  private final ConcurrentHashMap<MetricsNode, MetricsNode> hotspotNodes = new ConcurrentHashMap<>();
  /**
   * Replaced as a whole array, never changed in place, so readers iterating it without the lock
   * see a complete set.
   */
  private volatile MetricsNode[] consolidatedNodes = new MetricsNode[0];
  private boolean heapDumpRequested;
  /**
   * When set, every newly inserted hotspot node gets these aliases applied; null after
   * flushProbeState.
   */
  private volatile ConcurrentHashMap<String, ProbeEntry> nodeAliases;

  private boolean remappedSites;
  private boolean extraFeature;
  private boolean optionalFeature;
  /**
   * Sentinel for keys marked skipped; resolveEntry returns it as is, onEvent drops events carrying
   * it and it is never put into liveEntries.
   */
  private static final EventId CONSOLIDATED_EVENT_ID = new EventId(Integer.MAX_VALUE, null);
  /**
   * Sentinel for ignored keys and for objects the event creator refused; resolveEntry turns it
   * into null unless preserveSkipped is set.
   */
  private static final EventId JUMP_EVENT_ID = new EventId(Integer.MAX_VALUE - 1, null);
  /**
   * tagOf compares an object's class with this to tell the agent whether the object itself is a
   * Class.
   */
  private static final Class<Class> classType = Class.class;
  /**
   * Shared by all recorders; consolidateAsync raises it to 1.5 times the node count when
   * consolidation leaves too many nodes.
   */
  private static int hotspotThreshold = DEFAULT_CAPACITY;
  /**
   * When true, consolidated nodes keep their tree id and hasConsolidatedNodes reports false.
   */
  private static boolean tagsEnabled = false;

  /**
   * Access to this map is synchronized on the map itself, which also guards finishedTelemetry and
   * the registry resets in reset.
   */
  private final Map<FlagCodes, Listener> telemetryByKey = new HashMap<>();
  /**
   * Listeners switched off with isFinished set; writeData sends them once more and clears them on
   * a resetting write.
   */
  protected final List<Listener> finishedTelemetry = new ArrayList<>();
  private final ListenerRegistry.EventRegistry hotspotAdders = new ListenerRegistry.EventRegistry();
  private final ListenerRegistry.NumericKeyedRegistry controlIdAdders = new ListenerRegistry.NumericKeyedRegistry();
  private final ListenerRegistry.KeyedRegistry controlDescAdders = new ListenerRegistry.KeyedRegistry();

  private EventCreator eventCreator;

  /**
   * When true, remapSites leaves synthetic nodes untouched.
   */
  private final boolean skipUnmatched;
  /**
   * Taken from the flags; setAnnotatePayloads switches activeThreshold between this and 0.
   */
  private final int defaultThreshold;
  /**
   * stackDepth is the number of setting descriptors and is passed to addEvent; maxStackIndex is -1
   * without a descriptor.
   */
  private final int stackDepth, maxStackIndex;
  private int activeThreshold;
  /**
   * Set only through setConsolidated and cleared by clearNodes; writeSummary reports it.
   */
  private volatile boolean consolidated;

  public EventRecorder(AbstractProbe2 owner, ProbeDescriptor descriptor, int flags, ProbeContext probeContext) {
    // Uses a fresh concurrent map for the live entries; subclasses can pass their own through the
    // protected constructor.
    this(owner, descriptor, flags, probeContext, new ConcurrentHashMap());
  }

  protected EventRecorder(AbstractProbe2 owner, ProbeDescriptor descriptor, int flags, ProbeContext probeContext,
      Map<Integer, EventId> envMap) {
    super(owner, descriptor, probeContext);
    defaultThreshold = ProbeFlags.defaultBitFor(flags);
    activeThreshold = defaultThreshold;
    if (descriptor != null) {
      skipUnmatched = descriptor.isOptional();
      stackDepth = descriptor.getSettings().getDescriptors().size();
      maxStackIndex = descriptor.getSettings().getStackIndex();
    } else {
      skipUnmatched = false;
      stackDepth = 0;
      maxStackIndex = -1;
    }

    // Owners that are AbstractProbe supply their own creator; any other owner gets
    // DefaultEventCreator, which builds events with a placeholder text.
    if (owner instanceof AbstractProbe) {
      eventCreator = ((AbstractProbe) owner).getOpenEventCreator();
    } else {
      eventCreator = new DefaultEventCreator();
    }

    entryMap = new MapMaker().weakKeys().makeMap();

    // The three adder arrays exist only for legacy descriptors with at least one telemetry
    // descriptor, and share one length so a descriptor index is valid in each.
    if (descriptor != null && descriptor.isLegacy() && descriptor.getDescriptorCount() > 0) {
      countAdders = createAdders(descriptor.getDescriptorCount());
      valueAdders = createAdders(descriptor.getDescriptorCount());
      sumAdders = createAdders(descriptor.getDescriptorCount());
    } else {
      countAdders = valueAdders = sumAdders = null;
    }
    liveEntries = envMap;
  }

  private static LongAdder[] createAdders(int trackedSize) {
    LongAdder adders[] = new LongAdder[trackedSize];
    for (int ii = 0; ii < adders.length; ii++) {
      adders[ii] = new LongAdder();
    }
    return adders;
  }

  @Override
  public void markSkipped(Object key) {
    if (key == null) {
      return;
    }
    entryMap.put(key, CONSOLIDATED_EVENT_ID);
  }

  /**
   * After this, lookupEntry returns null for the key and never creates an id for it, while
   * linkEntry passes the sentinel on to linked keys.
   */
  public void markIgnored(Object key) {
    if (key == null) {
      return;
    }
    entryMap.put(key, JUMP_EVENT_ID);
  }

  @Override
  public boolean isRecording() {
    return recording;
  }

  public boolean isConsolidated() {
    return consolidated;
  }

  public void setConsolidated(boolean consolidated) {
    this.consolidated = consolidated;
  }

  public int getStackIndex() {
    return maxStackIndex;
  }

  @Override
  public EventId lookupEntry(ProbeBackend ctx, Object key, boolean ignore, boolean nested, boolean requiresSync) {
    // preserveSkipped is false here, so ignored or refused keys come back as null rather than as
    // the sentinel.
    return resolveEntry(key, ignore, nested, requiresSync, false);
  }

  /**
   * Lock-free get first; on a miss, nothing is created when requiresSync is false or nested is
   * true. Otherwise creation is double-checked under the lock: with nextEventId 5, a new key gets
   * id 5, is mapped, gets its start event and joins liveEntries, leaving nextEventId at 6. If the
   * creator returns null, the counter returns to 5 and the key is mapped to JUMP_EVENT_ID so it is
   * not retried.
   */
  private EventId resolveEntry(Object key, boolean ignore, boolean nested, boolean requiresSync, boolean preserveSkipped) {
    if (key == null) {
      return null;
    }
    MetricHandleProvider result = entryMap.get(key);
    if (result == null) {
      if (!requiresSync || nested) {
        return null;
      }
      synchronized (lock) {
        result = entryMap.get(key);
        if (result == null) {
          EventId id = new EventId(nextEventId++, metaData);
          entryMap.put(key, id);
          // With ignore set, the id is created and mapped but gets no start event and does not
          // join liveEntries.
          if (!ignore) {
            RecordEvent event = eventCreator.create(key, id);
            if (event == null) {
              // Gives the number back so the next new key reuses it.
              nextEventId--;
              entryMap.put(key, JUMP_EVENT_ID);
              return preserveSkipped ? JUMP_EVENT_ID : null;
            }
            id.setStartEvent(event);
            liveEntries.put(id.getValue(), id);
            // Called only after a successful create, while the lock is still held.
            eventCreator.finish();
          }
          return id;
        }
        // Another thread created the entry between the first get and taking the lock, so its
        // result is used as is.
        return result.getHandle() == JUMP_EVENT_ID && !preserveSkipped ? null : result.getHandle();
      }
    }
    EventId id = result.getHandle();
    if (id == JUMP_EVENT_ID) {
      return preserveSkipped ? JUMP_EVENT_ID : null;
    }
    // An existing id missing from liveEntries, for example after liveEntries was cleared on
    // restart or after a snapshot taken while stopped, is reattached and made live again; the
    // check is repeated under the lock so this runs once.
    if (id != CONSOLIDATED_EVENT_ID && !id.isDetached() && !liveEntries.containsKey(id.getValue())) {
      synchronized (lock) {
        if (!liveEntries.containsKey(id.getValue())) {
          id.attach(this);
          liveEntries.put(id.getValue(), id);
        }
      }
    }
    return id;
  }

  /**
   * Never creates an id and returns the stored provider itself, delegate included; an existing id
   * missing from liveEntries is reattached the same way resolveEntry does it.
   */
  public MetricHandleProvider findEntry(Object key) {
    if (key == null) {
      return null;
    }
    MetricHandleProvider result = entryMap.get(key);
    if (result == null) {
      return null;
    }
    EventId id = result.getHandle();
    if (id != CONSOLIDATED_EVENT_ID && !id.isDetached() && !liveEntries.containsKey(id.getValue())) {
      synchronized (lock) {
        if (!liveEntries.containsKey(id.getValue())) {
          id.attach(this);
          liveEntries.put(id.getValue(), id);
        }
      }
    }
    return result;
  }

  @Override
  public void linkEntry(Object key, Object value, boolean requiresSync, boolean proxy) {
    if (key == null || value == null) {
      return;
    }
    EventId id = resolveEntry(value, false, false, requiresSync, true);
    if (id != null) {
      if (proxy) {
        entryMap.put(key, new DelegatingMetricHandleProvider(id));
      } else {
        entryMap.put(key, id);
      }
    }
  }

  @Override
  public void onEvent(ProbeBackend ctx, RecordEvent event, int typeKey) {
    // Every exception is passed to handleThrowable, so a failing event never reaches the
    // instrumented code.
    try {
      if (!recording) {
        return;
      }
      // Remains KIND_ADD for add and tag events and becomes 0 for a free of an unknown id, which
      // also skips detailed capture.
      int kind = KIND_ADD;
      if (event.getIdSource() != CONSOLIDATED_EVENT_ID) {
        int eventType = event.getType();
        EventId id = event.getIdSource();
        if (id != null) {
          if (eventType == KIND_ADD) {
            id.setStartEvent(event);
            liveEntries.put(id.getValue(), id);
          } else if (eventType == 2) { // EVENT_FREE
            // 2 only when the id was live; a second free, or one for an id dropped when
            // liveEntries was cleared, yields 0.
            kind = liveEntries.remove(id.getValue()) != null ? 2 : 0;
            if (kind == 2) {
              id.setEndEvent(event);
              synchronized (lock) {
                if (id.isBatched()) {
                  batch.append(id);
                } else {
                  pendingEvents.add(id);
                  // Once DEFAULT_BATCH ids are collected, the full list is given to the writer
                  // thread and replaced, so the writer owns it and the lock is not held while
                  // writing.
                  if (pendingEvents.size() >= DEFAULT_BATCH) {
                    final List<EventId> batch = pendingEvents;
                    pendingEvents = new ArrayList<>();
                    eventWriterThread.enqueue(() -> {objectWriter.writeObjects(batch);});
                  }
                }
              }
            }
          } else {
            // Tag events use type minus 10 as tag index. Without labels the position defaults to
            // 0; with labels it starts at -1, so only tags found in the tag index are added. E.g.
            // type 12 gives tag 2, and if the index maps 2 to 3, position 3 is used.
            boolean tagApplied = metaData == null ? false : metaData.getLabels().length != 0;
            int position = tagApplied ? -1 : 0;
            int tagType = event.getType() - 10;
            if (tagType >= 0 && metaData != null) {
              Integer value = (Integer) metaData.getTagIndex().get(tagType);
              if (value != null) {
                position = value.intValue();
              }
            }
            if (position > -1) {
              id.addEvent(event, stackDepth, position, typeKey, includeStack);
            }
            if (tagType >= 0) {
              // Sends the tag event to telemetry listeners subscribed by description or by id.
              controlDescAdders.dispatch(id, tagType, event);
              controlIdAdders.dispatch(id, tagType, event);
            }
          }
        }
        // In detailed mode each event goes into the calling thread's buffer; when acquireMonitor
        // returns a context, its buffer is taken out and queued through addChunk.
        if (detailedRecording && kind != 0) {
          ThreadContext.PlatformThreadContext chunk = (ctx == null ? ThreadContext.currentContext() : (ThreadContext) ctx)
              .acquireMonitor(this, event, sampleInterval, MAX_MONITOR_BYTES);
          if (chunk != null) {
            synchronized (lock) {
              addChunk(chunk.removeMonitor(this));
            }
          }
        }
        // Legacy telemetry per tag type: type 3 counts events, type 4 sums event flags, type 5
        // counts events and sums durations so fillTelemetry can report the average. Requires
        // telemetryBuckets, which exists only while a legacy recording runs.
        if (eventType >= 10 && trackedArrays != null) {
          TelemetryDescriptor trackedKeys[] = trackedArrays.get(eventType - 10);
          if (trackedKeys != null && telemetryBuckets != null) {
            for (TelemetryDescriptor trackedKey : trackedKeys) {
              if (trackedKey.getType() == 3) {
                countAdders[trackedKey.getIndex()].increment();
              } else if (trackedKey.getType() == 4) {
                sumAdders[trackedKey.getIndex()].add(event.getFlags());
              } else if (trackedKey.getType() == 5) {
                countAdders[trackedKey.getIndex()].increment();
                valueAdders[trackedKey.getIndex()].add(event.getDuration());
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      ProbeRegistry.handleThrowable(ex);
    }
  }

  @GuardedBy("eventMonitor")
  private void addChunk(RecordBuffer chunk) {
    if (chunk == null) {
      return;
    }
    // Over the queue limit the chunk is dropped and its records are lost for this recording.
    if (eventWriterThread.getQueueSize() > EVENT_WRITER_QUEUE_SIZE) {
      if (queueWarned.compareAndSet(false, true)) {
        System.err.println("JProfiler> WARNING: dropping events because of exessive queue size");
      }
      return;
    }
    eventWriterThread.enqueue(() -> {methodWriter.writeMethodTree(chunk);});
  }

  @Override
  public void recordNode(MetricsNode node) {
    // Nodes that started before the last reset are ignored. A node equal to a stored one is merged
    // into it; otherwise aliases are applied and it is inserted, and if another thread inserted an
    // equal node first, putIfAbsent returns that one and the node is merged into it.
    if (node.getStartTime() > ProbeRegistry.lastResetCounter) {
      hotspotAdders.dispatch(node);
      if (!mergeNode(node, hotspotNodes.get(node))) {
        ConcurrentHashMap<String, ProbeEntry> aliases = nodeAliases;
        if (aliases != null) {
          node.applyAliases(aliases);
        }
        mergeNode(node, hotspotNodes.putIfAbsent(node, node)); // merges into a node that was added concurrently
        consolidateAsync(true);
      }
    }
  }
  /**
   * Returns false only when there is no accumulator, telling the caller to insert the node itself.
   */
  public static boolean mergeNode(MetricsNode node, MetricsNode accumulateNode) {
    if (accumulateNode != null) {
      accumulateNode.accumulateSync(node);
      if (accumulateNode instanceof BranchNode) {
        ((BranchNode) accumulateNode).addChildren(node.getChildren());
      }
      return true;
    }
    return false;
  }


  @Override
  public void recordNodeWithTime(ProbeBackend ctx, MetricsNode node) {
    // Same as recordNode except that the node is stamped with the backend's current time between
    // the platform helper's start and stop.
    if (node.getStartTime() > ProbeRegistry.lastResetCounter) {
      RuntimeSupport helper = PlatformSupport.getPlatformHelper();
      helper.start();
      try {
        stampNode(ctx, node);
        updateNode(node);
      } finally {
        helper.stop();
      }
    }
  }
  private void updateNode(MetricsNode node) {
    hotspotAdders.dispatch(node);
    putNode(node, true);
  }

  /**
   * adjustThreshold false, as used by remapSites, inserts without triggering consolidation.
   */
  private void putNode(MetricsNode node, boolean adjustThreshold) {
    MetricsNode accumulateNode = hotspotNodes.get(node);
    if (accumulateNode != null) {
      accumulateNode.accumulateSync(node);
      if (accumulateNode instanceof BranchNode) {
        ((BranchNode) accumulateNode).addChildren(node.getChildren());
      }
    } else {
      ConcurrentHashMap<String, ProbeEntry> aliases = nodeAliases;
      if (aliases != null) {
        node.applyAliases(aliases);
      }
      mergeNode(node, hotspotNodes.putIfAbsent(node, node)); // merges into a node that was added concurrently
      consolidateAsync(adjustThreshold);
    }
  }

  private void consolidateAsync(boolean adjustThreshold) {
    // Runs only when consolidation is allowed, the node count exceeds hotspotThreshold and no
    // consolidator is active; the thread checks the size again under the lock. If too many nodes
    // remain, the threshold grows by half: 20000 nodes over a threshold of 16384 give 30000.
    if (adjustThreshold && !noConsolidation && hotspotNodes.size() > hotspotThreshold && consolidating.compareAndSet(false, true)) {
      try {
        new Thread("_jprofiler_hotspot_consolidator") {
          @Override
          public void run() {
            try {
              synchronized (lock) {
                if (hotspotNodes.size() > hotspotThreshold) {
                  consolidateNodes();
                  ProbeRegistry.refreshSnapshot();
                }
                if (hotspotNodes.size() > hotspotThreshold) {
                  hotspotThreshold = (int) (hotspotNodes.size() * 1.5);
                }
              }
            } finally {
              consolidating.set(false);
            }
          }
        }
        .start();
      } catch (Throwable ex) {
        ex.printStackTrace();
        // Clearing the flag after a failed start lets a later insertion try again.
        consolidating.set(false);
      }
    }
  }

  private static SampleTotal createSampleTotal(ProbeEntry key) {
    return new SampleTotal();
  }

  /**
   * Sums wait time per payload node and needs at least two payloads. The sorted totals give a
   * limit at index length/2, minus one for even lengths: [1,3,7,9] gives 3 and [1,3,5,7,9] gives
   * 5. Nodes whose payload total is at or below the limit are folded into per-type consolidated
   * nodes and removed, so roughly the lower half of payloads is merged. Existing consolidated
   * nodes seed the map, so repeated runs keep accumulating.
   */
  private void consolidateNodes() {
    try {
      Map<ProbeEntry, SampleTotal> payloadSums = new HashMap<>();
      for (MetricsNode node : hotspotNodes.values()) {
        SampleTotal total = payloadSums.computeIfAbsent(node.getPayloadNode(), EventRecorder::createSampleTotal);
        total.total += node.getTimeOfKind(MetricsNode.KIND_WAIT);
      }
      if (payloadSums.size() >= 2) {
        long totalArray[] = new long[payloadSums.size()];
        int ii = 0;
        for (SampleTotal t : payloadSums.values()) {
          totalArray[ii++] = t.total;
        }
        Arrays.sort(totalArray);
        long medianLimit = totalArray[totalArray.length / 2 - (totalArray.length % 2 == 0 ? 1 : 0)];
        Map<MetricsNode, MetricsNode> consolidated = new HashMap<>();
        for (MetricsNode el : consolidatedNodes) {
          consolidated.put(el, el);
        }
        for (Iterator<MetricsNode> iter = hotspotNodes.values().iterator(); iter.hasNext();) {
          MetricsNode node = iter.next();
          SampleTotal payloadSum = payloadSums.get(node.getPayloadNode());
          if (payloadSum != null && payloadSum.total <= medianLimit) {
            accumulateInto(consolidated, node);
            iter.remove();
          }
        }
        consolidatedNodes = consolidated.values().toArray(new MetricsNode[0]);
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  public boolean hasConsolidatedNodes() {
    // While tags are retained, consolidated nodes are not reported as such.
    return !tagsEnabled && consolidatedNodes.length > 0;
  }

  /**
   * The fresh KeyedNode is looked up by equality, so nodes with equal type code, timestamp and,
   * with tags, tree id share one accumulator; a new accumulator starts at count 0 so its count
   * comes only from the merged nodes.
   */
  private void accumulateInto(Map<MetricsNode, MetricsNode> consolidated, MetricsNode node) {
    MetricsNode consolidatedNode = new KeyedNode(node.getTypeCode());
    consolidatedNode.setTimestamp(node.getTimestamp());
    if (tagsEnabled) {
      consolidatedNode.setTreeId(node.getTreeId());
    }
    MetricsNode accumulator = consolidated.get(consolidatedNode);
    if (accumulator == null) {
      accumulator = consolidatedNode;
      accumulator.setCount(0);
      consolidated.put(accumulator, accumulator);
    }
    accumulator.accumulate(node);
  }

  /**
   * Consolidated node under the CONSOLIDATED payload that reports the type code it was built with.
   */
  public static class KeyedNode extends MetricsNode {
    private final int key;
    public KeyedNode(int key) {
      super(ProbeEntry.CONSOLIDATED);
      this.key = key;
    }

    @Override
    public int getTypeCode() {
      return key;
    }
  }

  public boolean isHeapDumpRequested() {
    return heapDumpRequested;
  }

  public void recordNodeWithHeap(ProbeBackend ctx, MetricsNode node, boolean collectHeap) {
    // The allocation site is recorded only when collectHeap is set, the agent is attached and
    // instrumentation is enabled.
    if (node.getStartTime() > ProbeRegistry.lastResetCounter) {
      RuntimeSupport helper = PlatformSupport.getPlatformHelper();
      helper.start();
      try {
        stampNode(ctx, node);
        if (collectHeap && Agent.isAttached() && MethodHooks.isInstrumentationEnabled()) {
          ProbeRegistry.recordSite(node);
        }
        updateNode(node);
      } finally {
        helper.stop();
      }
    }
  }

  private void stampNode(ProbeBackend ctx, MetricsNode node) {
    // Without a backend the current provider supplies the time.
    if (ctx == null) {
      ctx = ProviderRegistry.getCurrent();
    }
    node.setTimestamp(ctx.currentTimeNanos());
  }

  @Override
  public void recordNodeDefault(ProbeBackend ctx, MetricsNode node) {
    // The heap site is collected only after setAnnotatePayloads(true) has set heapDumpRequested.
    recordNodeWithHeap(ctx, node, heapDumpRequested);
  }

  @Override
  public boolean isDetailedRecording() {
    return detailedRecording;
  }

  @Override
  public ProbeBackend currentTime() {
    return ThreadContext.currentContext();
  }

  @Override
  public ProbeRegistration createEventWriter() {
    return ProbeRegistrar.getInstance();
  }

  @Override
  public void rethrowError(Throwable ex) throws Throwable {
    ProbeRegistry.handleThrowable(ex, true);
  }

  @Override
  public Object unwrapObject(Object delegate) {
    return ProbeRegistry.getDescriptor(delegate);
  }

  @Override
  public void recordAlloc(MetricsNode node) {
    ThreadContext.currentContext().fillPayloadDefault(node);
  }

  @Override
  public void recordFree(MetricsNode node) {
    // activeThreshold becomes 0 after setAnnotatePayloads(true), matching recordRelease, which
    // always passes 0.
    ThreadContext.currentContext().fillPayloadIndexed(node, activeThreshold);
  }

  @Override
  public NodeData getNodeData() {
    return ThreadContext.currentContext().fillPayloadPair(activeThreshold);
  }

  @Override
  public long getTimestamp() {
    return Agent.getCounter();
  }

  @Override
  public void recordWithCount(MetricsNode node, int currentCount) {
    ThreadContext.currentContext().fillPayloadSpecial(node, currentCount);
  }

  @Override
  public void recordRelease(MetricsNode node) {
    ThreadContext.currentContext().fillPayloadIndexed(node, 0);
  }

  @Override
  public void recordDestroy(MetricsNode args) {
    ThreadContext.currentContext().fillPayloadPlain(args);
  }

  public void recordWithSize(MetricsNode args, int allocationSize) {
    ThreadContext.currentContext().fillPayloadMarked(args, allocationSize);
  }

  @Override
  public boolean isMonitoringEnabled() {
    return MethodHooks.isInstrumentationEnabled();
  }

  @Override
  public boolean isFilteredEnabled() {
    return MethodHooks.isFilteredEnabled();
  }

  /**
   * Stopping stores the end time only when recording was on, copies the detailed and extended
   * modes into the change flags when notify is set, and clears both modes. Starting from stopped
   * resets times, nodes, chunks, live entries, batch and per-thread buffers, and queues writer
   * resets behind earlier writes. Every start ensures a chunk and pending list exist, and the
   * first start of a legacy recording rebuilds the telemetry arrays.
   */
  public final void setRecording(boolean record, boolean allocation, boolean csw, boolean notify, ThreadContext.PlatformThreadContext chunks[]) {
    // The target is switched before the lock is taken, so the target changes even if the state
    // below is unchanged.
    target.setRecording(record, allocation, csw);
    if (!record) {
      synchronized (lock) {
        boolean old = recording;
        if (old) {
          endTime = getCurrentCounter();
        }
        recording = false;
        if (old && notify) {
          detailedChanged = detailedRecording;
          extendedChanged = extendedRecording;
          stateChanged = true;
        }
        detailedRecording = DEFAULT_FLAG;
        extendedRecording = DEFAULT_FLAG;
      }
    } else {
      synchronized (lock) {
        if (!recording || !detailedRecording) {
          // Marks method data from an earlier detailed recording as stale whenever detailed mode
          // is entered anew.
          pendingMethodFlush = detailedVisible;
        }
        detailedRecording = allocation;
        extendedRecording = csw;
        if (!recording) {
          // reset on restart
          startTime = getCurrentCounter();
          endTime = Long.MAX_VALUE;
          // recordingVisible is never cleared here, so this is true on every restart after the
          // first recording.
          wasRecording = recordingVisible;
          clearNodes();
          currentChunk = null;
          pendingEvents = null;
          // Ids dropped here become live again through resolveEntry's reattach path the next time
          // their object is looked up.
          liveEntries.clear();
          batch = new EventBatch();
          if (chunks != null) {
            for (ThreadContext.PlatformThreadContext platformThreadContext : chunks) {
              platformThreadContext.removeMonitor(this);
            }
          }
          if (wasRecording) {
            MethodWriter writer = methodWriter;
            ObjectWriter objWriter = objectWriter;
            // Queued rather than run directly so the resets happen after all earlier spool writes,
            // and the writer-owned rotation fields are cleared on the writer thread.
            eventWriterThread.enqueue(() -> {
              writer.reset();
              objWriter.reset();
              lastTimestamp = -1;
              flushPending = false;
            });
          } else if (pendingMethodFlush) {
            MethodWriter writer = methodWriter;
            eventWriterThread.enqueue(() -> {
              writer.reset();
              flushPending = false;
            });
          }
        }
        if (currentChunk == null) {
          currentChunk = newChunk();
        }
        if (pendingEvents == null) {
          pendingEvents = new ArrayList<>();
        }
        boolean old = recording;
        recording = true;
        stateChanged = true;
        detailedChanged = allocation;
        extendedChanged = csw;
        recordingVisible = true;
        if (allocation) {
          detailedVisible = true;
        }
        if (csw) {
          extendedVisible = true;
        }
        if (!old && metaData != null && metaData.isLegacy() && metaData.getDescriptorCount() > 0) {
          // Raw values are kept only when there are metrics to fill and the target can fill them.
          if (metaData.getMetricCount() > 0 && target instanceof TelemetryFiller) {
            telemetryValues = new long[metaData.getMetricCount()];
          }
          resetAdders(countAdders);
          resetAdders(sumAdders);
          resetAdders(valueAdders);
          telemetryBuckets = new IntList[metaData.getDescriptorCount()];
          for (int ii = 0; ii < telemetryBuckets.length; ii++) {
            telemetryBuckets[ii] = new IntList();
          }
        }
      }
    }
  }

  private static void resetAdders(LongAdder[] adders) {
    if (adders == null) {
      return;
    }
    for (LongAdder adder : adders) {
      adder.reset();
    }
  }

  /**
   * Linear scan of all entries; returns the agent tag of the first key whose provider has this id,
   * or 0 when none matches.
   */
  public long getProbeId(int gId) {
    for (Map.Entry<Object, MetricHandleProvider> entry : entryMap.entrySet()) {
      if (entry.getValue().getValue() == gId) {
        return tagOf(entry.getKey());
      }
    }
    return 0;
  }

  public void writeFinish(DataOutputStream stream) throws IOException {
    // Format: a boolean; when true, a sequence of (true, int id, long tag) for keys with a nonzero
    // tag, ending with false.
    boolean hasData = heapDumpEnabled && Agent.hasHeapDump();
    stream.writeBoolean(hasData);
    if (hasData) {
      for (Map.Entry<Object, MetricHandleProvider> entry : entryMap.entrySet()) {
        long tag = tagOf(entry.getKey());
        if (tag != 0) {
          stream.writeBoolean(true);
          stream.writeInt(entry.getValue().getValue());
          stream.writeLong(tag);
        }
      }
      stream.writeBoolean(false);
    }
  }

  private static long tagOf(Object object) {
    if (object != null) {
      // The flag tells the agent whether the object itself is a Class.
      return Agent.getTag(object, object.getClass() == classType);
    }
    return 0;
  }

  protected long getMaxFileSize() {
    return maxFileSize;
  }

  /**
   * Writes header, flags, sizes and times, then under the lock takes all filled buffers and queues
   * the method spool's finish behind every pending write. finish(false) closes the spool so the
   * next open waits on its latch. After waiting outside the lock it writes the counter, each
   * chunk's events into eventWriter followed by the chunk data, and a false terminator.
   */
  @NotNull
  public RecordResult writeSnapshot(DataOutputStream stream, DataAccumulator accumulator, @NotNull RecordStore eventWriter,
      ThreadContext.PlatformThreadContext[] chunks) throws IOException, ExecutionException, InterruptedException {
    MetricSummary.writeHeader(metaData, stream);
    List<RecordBuffer> ownChunks = null;
    Future<RecordResult> pathFuture;
    synchronized (lock) {
      stream.writeBoolean(pendingMethodFlush);
      pendingMethodFlush = false;
      stream.writeBoolean(flushPending);
      stream.writeLong(getMaxFileSize());
      stream.writeLong(startTime);
      stream.writeLong(endTime);
      ownChunks = collectChunks(chunks);
      pathFuture = eventWriterThread.submit(() -> {
        if (accumulator != null) {
          methodWriter.addTree(accumulator, true);
        }
        FlushToken result = methodWriter.finish(false);
        return new RecordResult(methodWriter.getPath(), result);
      });
    }
    RecordResult result = pathFuture.get();
    stream.writeLong(getCurrentCounter());
    MetricSnapshot snapshot = metaData == null ? null : metaData.getSettings();
    for (RecordBuffer chunk : ownChunks) {
      for (BaseProbeEvent event : chunk.records) {
        event.accept(eventWriter);
      }
      chunk.writeTo(snapshot, accumulator, stream);
    }
    stream.writeBoolean(false);
    return result;
  }

  protected long getCurrentCounter() {
    return Agent.getCounter();
  }

  /**
   * Writes only changed live entries (poll true) with a terminator, then swaps out pending ids and
   * the batch under the lock and queues the object spool's finish. After waiting it writes the
   * counter, the batch with its own terminator and store, the pending ids not yet spooled and a
   * final false. Stopped recorders drop their live entries here.
   */
  @NotNull
  public RecordResult recordWithQuota(DataOutputStream stream, @NotNull RecordStore eventWriter)
      throws IOException, ExecutionException, InterruptedException {
    MetricSummary.writeHeader(metaData, stream);
    List<EventId> events = null;
    EventBatch batch = null;
    Future<RecordResult> pathFuture;
    synchronized (lock) {
      stream.writeBoolean(wasRecording);
      wasRecording = false;
      stream.writeLong(lastTimestamp);
      stream.writeLong(getMaxFileSize());
      stream.writeLong(startTime);
      stream.writeLong(endTime);
      events = this.pendingEvents;
      batch = this.batch;
      this.pendingEvents = this.pendingEvents == null ? null : new ArrayList<>();
      writeEntries(stream, eventWriter, metaData, liveEntries.values(), true);
      stream.writeBoolean(false);
      this.batch = new EventBatch();
      if (!recording && !liveEntries.isEmpty()) {
        liveEntries.clear();
      }
      pathFuture = eventWriterThread.submit(() -> {
        FlushToken result = objectWriter.finish(false);
        return new RecordResult(objectWriter.getPath(), result);
      });
    }
    RecordResult result = pathFuture.get();
    stream.writeLong(getCurrentCounter());
    batch.flushTo(stream);
    writeEntries(stream, eventWriter, metaData, events, false);
    stream.writeBoolean(false);
    return result;
  }

  /**
   * Like a snapshot, but chunks, pending ids and the accumulator tree are all written by the
   * writer thread into the spools, and finish(true) keeps both spools open, making the next
   * rotation wait for the reader. Without resetChanges every live entry is written and the stale
   * flags are kept; special data from the target follows.
   */
  @NotNull
  public RecordInfo writeRecording(DataOutputStream stream, DataAccumulator accumulator, @NotNull RecordStore eventWriter, ThreadContext.PlatformThreadContext[] chunks,
      long n, boolean resetChanges) throws IOException, ExecutionException, InterruptedException {
    MetricSummary.writeHeader(metaData, stream);
    Future<RecordInfo> pathsFuture;
    synchronized (lock) {
      boolean methodsOld = wasRecording;
      boolean eventsOld = pendingMethodFlush;

      stream.writeBoolean(wasRecording);
      stream.writeBoolean(pendingMethodFlush);
      if (resetChanges) {
        wasRecording = false;
        pendingMethodFlush = false;
      }
      stream.writeLong(lastTimestamp);
      stream.writeBoolean(flushPending);
      stream.writeLong(getMaxFileSize());
      stream.writeLong(startTime);
      stream.writeLong(endTime);
      List<EventId> events = pendingEvents;
      List<RecordBuffer> chunksList = collectChunks(chunks);
      pendingEvents = pendingEvents == null ? null : new ArrayList<>();
      writeEntries(stream, eventWriter, metaData, liveEntries.values(), resetChanges);
      stream.writeBoolean(false);

      batch.flushTo(stream);
      batch = new EventBatch();
      if (!recording && !liveEntries.isEmpty()) {
        liveEntries.clear();
      }
      pathsFuture = eventWriterThread.submit(() -> {
        for (RecordBuffer chunk : chunksList) {
          methodWriter.writeMethodTree(chunk);
        }
        if (accumulator != null) {
          methodWriter.addTree(accumulator, false);
        }
        FlushToken f1 = methodWriter.finish(true);
        objectWriter.writeObjects(events);
        FlushToken f2 = objectWriter.finish(true);
        return new RecordInfo(owner.getName(), methodWriter.getPath(), f1, objectWriter.getPath(), f2,
            methodsOld, eventsOld);
      });
    }
    RecordInfo result = pathsFuture.get();
    writeSpecialData(stream, accumulator, eventWriter, n);
    return result;
  }

  /**
   * A snapshot of this probe with the per-thread buffers of all threads; the notification probes
   * of this probe are told about it.
   */
  @NotNull
  public RecordResult record(DataOutputStream stream, DataAccumulator accumulator, @NotNull RecordStore eventWriter,
      Notifications.Probe[] notificationProbes) throws IOException, ExecutionException, InterruptedException {
    notifyProbes(notificationProbes);
    return writeSnapshot(stream, accumulator, eventWriter, Agent.getJavaThreadManagers0());
  }

  /**
   * A recording of this probe with the per-thread buffers of all threads, which keeps the spool
   * files open; startStop also clears the change flags.
   */
  @NotNull
  public RecordInfo recordAll(DataOutputStream stream, DataAccumulator accumulator, @NotNull RecordStore eventWriter,
      Notifications.Probe[] notificationProbes, long startQuota, boolean startStop) throws IOException, ExecutionException, InterruptedException {
    notifyProbes(notificationProbes);
    return writeRecording(stream, accumulator, eventWriter, Agent.getJavaThreadManagers0(), startQuota, startStop);
  }

  public void recordStartStop(DataOutputStream stream, DataAccumulator accumulator, @NotNull RecordStore eventWriter, long startQuota)
      throws IOException, ExecutionException, InterruptedException {
    writeRecording(stream, accumulator, eventWriter, Agent.getJavaThreadManagers0(), startQuota, true);
  }

  private void notifyProbes(Notifications.Probe[] notificationProbes) {
    if (notificationProbes != null) {
      for (Notifications.Probe probe : notificationProbes) {
        notifyProbe(probe);
      }
    }
  }

  /**
   * Counts a dump or recording at the notification probe that stands for this probe.
   */
  public void notifyProbe(Notifications.Probe probe) {
    if (probe != null && owner.getName().equals(probe.getName())) {
      probe.notifyProbe();
    }
  }

  /**
   * A probe without a descriptor has nothing to show.
   */
  public boolean isUnsupported() {
    return metaData == null;
  }

  /**
   * A probe that is not recording takes the settings given for its name before it registered.
   */
  public boolean needsPreparation() {
    return !recording;
  }

  /**
   * Data of an earlier recording that was not written yet.
   */
  public boolean hasReservedResources() {
    return wasRecording;
  }

  public void prepare(String name) {
    if (!recording) {
      recordFromName(name);
    }
  }

  @NotNull
  private List<RecordBuffer> collectChunks(ThreadContext.PlatformThreadContext[] chunks) {
    List<RecordBuffer> ownChunks = new ArrayList<>(chunks == null ? 1 : chunks.length + 1);
    if (currentChunk != null && !currentChunk.records.isEmpty()) {
      ownChunks.add(currentChunk);
    }
    if (chunks != null) {
      for (int ii = 0; ii < chunks.length; ii++) {
        RecordBuffer chunk = chunks[ii].removeMonitor(this);
        if (chunk != null && !chunk.records.isEmpty()) {
          ownChunks.add(chunk);
        }
      }
    }
    currentChunk = currentChunk == null ? null : newChunk();
    return ownChunks;
  }

  public void writeSpecialData(DataOutputStream stream, RecordListener accumulator, RecordStore eventWriter, long startTime) throws IOException {
    target.writeSpecialData(accumulator, metaData, stream, eventWriter, startTime);
  }

  /**
   * Each entry is prefixed with true and the caller writes the false terminator; registerEntries
   * runs first so the referenced definitions are in the store. With poll set, unchanged entries
   * are skipped.
   */
  private void writeEntries(DataOutputStream stream, @NotNull RecordStore eventWriter, ProbeDescriptor descriptor, Collection<EventId> events, boolean poll)
      throws IOException {
    if (events == null) {
      return;
    }
    for (EventId event : events) {
      if (poll && !event.isChanged()) {
        continue;
      }
      event.registerEntries(eventWriter);
      stream.writeBoolean(true);
      event.write(stream, descriptor, poll);
    }
  }

  public static interface RecordListener {
    public void accept(BaseProbeEvent event);
  }

  public void recordFromName(String name) {
    Activation activation = Activation.parse(name);
    // Extended recording is always switched on here, whatever the name says.
    setRecording(activation.enabled, activation.detailed, true, true, null);
    for (LegacyControl trigger : Activation.parseControls(name)) {
      setTelemetryEnabled(trigger.key, trigger.enabled, trigger.finished);
    }
  }

  /**
   * Unlike a stop, this does not set the change flags, and it also drops telemetry buckets and
   * queues both writer resets; telemetry listeners are cleared under the telemetryByKey lock.
   */
  public void reset() {
    synchronized (lock) {
      target.setRecording(false, false, false);
      target.reset();
      if (recording) {
        endTime = getCurrentCounter();
      }
      recording = false;
      currentChunk = null;
      liveEntries.clear();
      pendingEvents = null;
      telemetryBuckets = null;
      batch = new EventBatch();
      clearNodes();
      eventWriterThread.enqueue(() -> {
        methodWriter.reset();
        objectWriter.reset();
      });
    }
    synchronized (telemetryByKey) {
      finishedTelemetry.clear();
      telemetryByKey.clear();
      hotspotAdders.reset();
      controlIdAdders.reset();
      controlDescAdders.reset();
    }
  }

  public void updateTime(long value) {
    try {
      // Every exception is swallowed so a periodic update cannot fail its caller.
      if (recording && owner.getEnabledState() != ProbeState.DISABLED) {
        for (EventId event : liveEntries.values()) {
          if (event != null) {
            event.updateCounter(value, includeStack);
          }
        }
      }
    } catch (Throwable ex) {}
  }

  public void tick(boolean force) {
    target.expungeStaleEntries();
    // Looking up a new object, which can never be present, only to trigger the map's
    // housekeeping on access; the weak map has no cleanup of its own to force.
    entryMap.containsKey(new Object());
  }

  /**
   * Validation comes first and can throw IllegalArgumentException. Enabling a key already present
   * does nothing; otherwise a Listener is created and subscribed by the key's control type.
   * Disabling unsubscribes it, and with isFinished it is kept for one last writeData.
   */
  public void setTelemetryEnabled(FlagCodes key, boolean value, boolean isFinished) {
    ControlObjectType type = key.getType();
    Aggregation operation = key.getAggregation();
    String extraKeys[] = key.getKeys();

    checkTelemetryArgs(type, operation);

    if (value) {
      telemetryRequested = true;
      Listener current;
      synchronized (telemetryByKey) {
        if (telemetryByKey.containsKey(key)) {
          return;
        }
        current = new Listener(key, metaData);
        telemetryByKey.put(key, current);
      }
      if (type == ControlObjectType.HOTSPOT) {
        hotspotAdders.subscribe(extraKeys, current);
      } else if (type == ControlObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
        controlDescAdders.subscribe(extraKeys, current);
      } else if (type == ControlObjectType.CONTROL_OBJECT_FROM_ID) {
        controlIdAdders.subscribe(extraKeys, current);
      }
    } else {
      Listener current;
      synchronized (telemetryByKey) {
        current = telemetryByKey.remove(key);
      }
      if (current != null) {
        if (type == ControlObjectType.HOTSPOT) {
          hotspotAdders.unsubscribe(extraKeys, current);
        } else if (type == ControlObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
          controlDescAdders.unsubscribe(extraKeys, current);
        } else if (type == ControlObjectType.CONTROL_OBJECT_FROM_ID) {
          controlIdAdders.unsubscribe(extraKeys, current);
        }
        if (isFinished) {
          synchronized (telemetryByKey) {
            finishedTelemetry.add(current);
          }
        }
      }
    }
  }

  /**
   * Throughput is refused for hotspots, and for any type when the probe's event type is not
   * throughput; the type must also be among the descriptor's flags. Without a descriptor only the
   * hotspot rule applies.
   */
  private void checkTelemetryArgs(ControlObjectType type, Aggregation operation) {
    if (type == ControlObjectType.HOTSPOT) {
      if (operation == Aggregation.THROUGHPUT) {
        throw new IllegalArgumentException("throughput not available for hotspots");
      }
    }
    if (metaData != null) {
      if (operation == Aggregation.THROUGHPUT && metaData.getSettings().getEventType() != EventType.THROUGHPUT) {
        throw new IllegalArgumentException("throughput not available");
      }
      if (!metaData.getFlags().contains(type)) {
        throw new IllegalArgumentException(type + " not available");
      }
    }
  }

  /**
   * Samples every listener and, for legacy probes, appends one value per bucket; tick runs even
   * when nothing is recording. Returns true when any sample was taken.
   */
  public boolean checkEventCount(int definitionId) {
    boolean updated = false;
    if (recording && owner.getEnabledState() != ProbeState.DISABLED) {
      synchronized (telemetryByKey) {
        for (Listener listener : telemetryByKey.values()) {
          listener.sample(definitionId);
          updated = true;
        }
      }
      if (telemetryBuckets != null && telemetryBuckets.length > 0) {
        if (telemetryBuckets[0].isEmpty()) {
          // only the first sample of a batch sets the index
          telemetryIndex = definitionId;
        }
        try {
          fillTelemetry();
          updated = true;
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
    }
    tick(false);
    return updated;
  }

  /**
   * Appends one int per indexed descriptor under the lock. dataIdx advances only for type 1, so
   * raw values map in order to type-1 descriptors: with types [1,3,1] they take values[0] and
   * values[1]. Type 2 reports live entries, 3 and 4 the reset count and sum, and 5 the average,
   * e.g. sum 900 over 3 gives 300, or 0 with no events.
   */
  public void fillTelemetry() {
    if (telemetryBuckets != null && telemetryBuckets.length > 0) {
      synchronized (lock) {
        if (telemetryValues != null) {
          ((TelemetryFiller) target).fillTelemetryData(owner, telemetryValues);
        }
        int dataIdx = 0;
        for (TelemetryDescriptor descriptor : metaData.getDescriptors()) {
          if (descriptor.getIndex() > -1) {
            switch (descriptor.getType()) {
              case 1: {
                int value = 0;
                if (telemetryValues != null) {
                  long intValue = telemetryValues[dataIdx++];
                  value = intValue == Long.MIN_VALUE ? 0 : (int) intValue;
                }
                telemetryBuckets[descriptor.getIndex()].addInt(value);
                break;
              }
              case 2:
                telemetryBuckets[descriptor.getIndex()].addInt(liveEntries == null ? 0 : liveEntries.size());
                break;
              case 3:
                telemetryBuckets[descriptor.getIndex()].addInt((int) countAdders[descriptor.getIndex()].sumThenReset());
                break;
              case 4:
                telemetryBuckets[descriptor.getIndex()].addInt((int) sumAdders[descriptor.getIndex()].sumThenReset());
                break;
              case 5:
                long count = countAdders[descriptor.getIndex()].sumThenReset();
                long sum = valueAdders[descriptor.getIndex()].sumThenReset();
                if (count > 0) {
                  telemetryBuckets[descriptor.getIndex()].addInt((int) (sum / count));
                } else {
                  telemetryBuckets[descriptor.getIndex()].addInt(0);
                }
                break;
              default:
                telemetryBuckets[descriptor.getIndex()].addInt(0);
                break;
            }
          }
        }
      }
    }
  }

  /**
   * Format: the index, the buckets, then each active and finished listener prefixed with true,
   * ending with false; with reset the index, buckets and finished listeners are cleared after
   * writing.
   */
  public void writeData(DataOutputStream stream, boolean reset) throws IOException {
    stream.writeInt(telemetryIndex);
    writeTelemetryBuckets(stream, telemetryBuckets, reset);
    if (reset) {
      telemetryIndex = 0;
    }
    synchronized (telemetryByKey) {
      for (Listener listener : telemetryByKey.values()) {
        stream.writeBoolean(true);
        listener.write(stream, reset);
      }
      for (Listener listener : finishedTelemetry) {
        stream.writeBoolean(true);
        listener.write(stream, reset);
      }
      if (reset) {
        finishedTelemetry.clear();
      }
      stream.writeBoolean(false);
    }
  }

  /**
   * Reads the layout writeTelemetryBuckets produces: a count, then per bucket its size and ints; a
   * null array written as count 0 reads back as an empty array.
   */
  public static IntList[] readTelemetry(DataInput stream) throws IOException {
    int count = stream.readInt();
    IntList[] result = new IntList[count];
    for (int ii = 0; ii < count; ii++) {
      int size = stream.readInt();
      result[ii] = new IntList(size);
      for (int jj = 0; jj < size; jj++) {
        result[ii].addInt(stream.readInt());
      }
    }
    return result;
  }

  public static void writeTelemetryBuckets(DataOutput stream, IntList[] buckets, boolean reset) throws IOException {
    if (buckets == null) {
      stream.writeInt(0);
    } else {
      stream.writeInt(buckets.length);
      for (IntList bucket : buckets) {
        stream.writeInt(bucket.size());
        for (int ii = 0; ii < bucket.size(); ii++) {
          stream.writeInt(bucket.getInt(ii));
        }
        if (reset) {
          bucket.clear();
        }
      }
    }
  }

  public boolean hasDumpData() {
    // Data exists when the first bucket holds a sample or any listener, active or finished, is
    // present.
    return telemetryBuckets != null && telemetryBuckets.length > 0 && telemetryBuckets[0] != null && !telemetryBuckets[0].isEmpty()
        || !telemetryByKey.isEmpty() || !finishedTelemetry.isEmpty();
  }

  public boolean hasControlData(boolean legacy) {
    if (legacy) {
      // Legacy callers see data once recording was ever on; others only while recording or with an
      // unsent change.
      return recordingVisible;
    } else {
      return recording || stateChanged;
    }
  }

  /**
   * Legacy form writes the four visibility flags. Otherwise it writes state and change pairs plus
   * a short count of extra pairs, 1 with the extended pair when the descriptor has extra settings,
   * else 0, and clears the change flags so each change is sent once.
   */
  public void writeControlData(DataOutputStream stream, boolean legacy) throws IOException {
    if (legacy) {
      stream.writeBoolean(recordingVisible);
      stream.writeBoolean(detailedVisible);
      stream.writeBoolean(extendedVisible);
      stream.writeBoolean(telemetryRequested);
    } else {
      stream.writeBoolean(recording);
      stream.writeBoolean(stateChanged);
      stream.writeBoolean(detailedRecording);
      stream.writeBoolean(detailedChanged);
      if (metaData != null && !metaData.getExtraSettings().isEmpty()) {
        stream.writeShort(1);
        stream.writeBoolean(extendedRecording);
        stream.writeBoolean(extendedChanged);
      } else {
        stream.writeShort(0);
      }
      stateChanged = false;
      detailedChanged = false;
      extendedChanged = false;
    }
  }

  public void clearNodes() {
    synchronized (lock) {
      hotspotNodes.clear();
      consolidatedNodes = new MetricsNode[0];
      consolidated = false;
    }
  }

  public static interface NodeVisitor {
    public void visit(MetricsNode node);
  }

  /**
   * Visits hotspot nodes, then consolidated nodes, without the lock, so nodes added meanwhile may
   * or may not be seen.
   */
  public void addNodeVisitor(NodeVisitor writer) {
    for (MetricsNode node : hotspotNodes.values()) {
      writer.visit(node);
    }
    for (MetricsNode node : consolidatedNodes) {
      writer.visit(node);
    }
  }

  /**
   * Nodes with a positive count are written as a type byte plus data, ending with false, then the
   * two consolidation flags.
   */
  public void writeSummary(DataOutputStream stream) throws IOException {
    for (MetricsNode node : hotspotNodes.values()) {
      writeNode(stream, node);
    }
    for (MetricsNode node : consolidatedNodes) {
      writeNode(stream, node);
    }
    stream.writeBoolean(false);
    stream.writeBoolean(hasConsolidatedNodes());
    stream.writeBoolean(isConsolidated());
  }

  private void writeNode(DataOutputStream stream, MetricsNode node) throws IOException {
    if (node.getCount() > 0) {
      stream.writeByte(node.getTypeId());
      node.write(stream, true);
    }
  }

  /**
   * fromIds and toIds are parallel. Each node with a mapped tree id is taken out before its id
   * changes and put back afterwards, so it is rehashed under the new id: with {4} to {9}, a node
   * with tree id 4 becomes 9. With useSync it merges into an existing node for 9; otherwise put
   * replaces it.
   */
  public void remapSites(int[] fromIds, int[] toIds, boolean useSync) {
    IntIntMap remapper = new IntIntHashMap();
    for (int ii = 0; ii < fromIds.length; ii++) {
      remapper.put(fromIds[ii], toIds[ii]);
    }
    List<MetricsNode> remaps = new ArrayList<>();
    remappedSites = false;
    for (Iterator<MetricsNode> iter = hotspotNodes.values().iterator(); iter.hasNext();) {
      MetricsNode node = iter.next();
      if (node == null || skipUnmatched && node.isSynthetic()) {
        continue;
      }
      int newTreeId = remapper.get(node.getTreeId());
      // 0 means the tree id has no mapping
      if (newTreeId != 0) {
        remappedSites = true;
        iter.remove();
        node.setTreeId(newTreeId);
        remaps.add(node);
      }
    }
    for (MetricsNode node : remaps) {
      if (useSync) {
        putNode(node, false);
      } else {
        hotspotNodes.put(node, node);
      }
    }
  }

  /**
   * Whether the last remapSites changed the tree id of a node.
   */
  public boolean hasRemappedSites() {
    return remappedSites;
  }

  /**
   * Turns recording on or off, without detailed or extended recording.
   */
  public void setEnabled(boolean enabled) {
    setRecording(enabled, false, false, true, null);
  }

  public boolean isExtendedRecording() {
    return extendedRecording;
  }

  public void setAnnotatePayloads(boolean flag) {
    // 0 makes payload fills use threshold 0, and the same flag makes recordNodeDefault collect
    // heap sites.
    activeThreshold = flag ? 0 : defaultThreshold;
    heapDumpRequested = flag;
  }

  public void resolveDescriptors(ConcurrentHashMap<String, ProbeEntry> aliases) {
    // Stored for nodes inserted later and applied at once to the existing ones.
    this.nodeAliases = aliases;
    for (MetricsNode node : hotspotNodes.values()) {
      node.applyAliases(aliases);
    }
  }

  public void flushProbeState() {
    nodeAliases = null;
  }

  public boolean isEmbedded() {
    return optionalFeature;
  }

  public void setEmbedded(boolean flag) {
    this.optionalFeature = flag;
  }

  public boolean isInjected() {
    return extraFeature;
  }

  public void setAqFlag(boolean extraFeature) {
    this.extraFeature = extraFeature;
  }

  /**
   * Only while recording: moves a thread's buffer into currentChunk, and once reserve reports the
   * limits reached the chunk is queued and replaced.
   */
  public void applyChunkFilter(ThreadContext.PlatformThreadContext context) {
    synchronized (lock) {
      if (currentChunk != null) {
        RecordBuffer chunk = context.removeMonitor(this);
        if (chunk != null) {
          currentChunk.addAll(chunk);
          if (currentChunk.reserve(sampleInterval, MAX_CHUNK_BYTES)) {
            addChunk(currentChunk);
            currentChunk = newChunk();
          }
        }
      }
    }
  }

  @NotNull
  protected RecordBuffer newChunk() {
    return RecordBuffer.forRecorder(this, sampleInterval * 2 + 100);
  }

  public void setIncludeStack(boolean includeStack) {
    this.includeStack = includeStack;
  }

  public void setHeapDumpEnabled(boolean usedTags) {
    this.heapDumpEnabled = usedTags;
  }

  /**
   * Returns true when the key had no provider and the entry was stored.
   */
  public boolean putEntryIfAbsent(Object target, MetricHandleProvider entry) {
    if (entryMap.get(target) == null) {
      entryMap.put(target, entry);
      return true;
    }
    return false;
  }

  public static void setHotspotPayloadCap(int limit) {
    hotspotThreshold = limit;
  }

  /**
   * create may return null to refuse an object, which then maps to JUMP_EVENT_ID; finish is called
   * after a successful create while the lock is held.
   */
  public abstract static class EventCreator {
    public abstract RecordEvent create(Object object, EventId eventId);

    public void finish() {
    }
  }

  /**
   * Spools to a temp file through a RotatingFile, opened lazily on first write. Its RecordStore
   * writes a DATA marker and each new entry into the spool, so definitions precede their use.
   * dataLatch from finish(false) delays the next open, snapshotLatch from finish(true) delays the
   * next rotation, each for up to ten minutes.
   */
  public abstract class SpoolWriter {
    private File file;
    private DataOutputStream stream;
    private RotatingFile spool;
    protected boolean failed;
    protected CountDownLatch dataLatch, snapshotLatch;
    protected final RecordStore eventWriter = new RecordStore() {
      @Override
      protected void addSize(ProbeEntry entry) throws IOException {
        super.addSize(entry);
        SpoolWriter.this.stream.writeByte(EventRecorder.MARKER_DATA);
        entry.writeTo(SpoolWriter.this.stream);
      }
    };

    public String getPath() {
      return file == null ? null : file.getAbsolutePath();
    }

    protected DataOutputStream open() throws IOException {
      if (stream == null) {
        if (file == null) {
          // The file is created once and reused after finish and reset.
          file = File.createTempFile("jpds", ".dat", NativeLibraries.getTempDir());
        }
        if (dataLatch != null) {
          try {
            if (!dataLatch.await(10, TimeUnit.MINUTES)) {
              ProbeLogger.log(DiagnosticLevel.PROBES, 1, "ERROR: dataTransferLatch timed out");
            }
            dataLatch = null;
          } catch (InterruptedException ex) {
            ProbeRegistry.handleThrowable(ex);
          }
        }
        try {
          spool = new RotatingFile(file, false);
          stream = new DataOutputStream(new BufferedOutputStream(spool));
          stream.writeByte(MARKER_START);
          stream.writeInt(69);
        } catch (IOException ex) {
          // Turned into an unchecked exception; the write methods catch it and set failed.
          throw new RuntimeException(ex);
        }
      }
      return stream;
    }

    /**
     * Called from eventWriterThread.
     */
    protected void rotateIfNeeded() throws IOException {
      if (eventWriter.getTotalSize() > MAX_TELEMETRY_BYTES) {
        stream.writeByte(MARKER_FLUSH);
        eventWriter.clear();
      }
      if (spool.getSize() > rotateThreshold) {
        if (measureSize() > maxFileSize - 5_000) {
          if (snapshotLatch != null) {
            try {
              if (!snapshotLatch.await(10, TimeUnit.MINUTES)) {
                ProbeLogger.log(DiagnosticLevel.PROBES, 1, "ERROR: snapshotLatch timed out");
              }
              snapshotLatch = null;
            } catch (InterruptedException ex) {
              ProbeRegistry.handleThrowable(ex);
            }
          }
          long time = spool.rotate();
          if (time > -1) {
            onRotated(time);
          }
        }
        stream.writeByte(MARKER_START);
        stream.writeInt(69);
      }
    }

    /**
     * Emits FLUSH only when the store holds records, then flushes the buffer and commits; the
     * result is the committed size.
     */
    private long measureSize() throws IOException {
      if (eventWriter.hasRecords()) {
        stream.writeByte(MARKER_FLUSH);
        eventWriter.clear();
      }
      stream.flush();
      return spool.commit(getCurrentCounter());
    }

    protected abstract void onRotated(long time);

    /**
     * Closes the spool and deletes the file.
     */
    public void dispose() {
      OutputStream os = spool;
      if (os != null) {
        try {
          os.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      if (file != null && file.isFile()) {
        file.delete();
      }
    }

    /**
     * Fails once a write failed. Without an open stream it returns EMPTY; otherwise it commits
     * and, when exportable, starts a new segment and keeps writing, else closes and makes the next
     * open wait on the latch.
     */
    public FlushToken finish(boolean exportable) throws IOException {
      if (failed) {
        throw new IOException("Error during write");
      }
      if (stream != null) {
        long size = measureSize();
        CountDownLatch latch = new CountDownLatch(1);
        if (exportable) {
          stream.writeByte(MARKER_START);
          stream.writeInt(69);
          snapshotLatch = latch;
        } else {
          stream.close();
          stream = null;
          spool = null;
          dataLatch = latch;
        }
        return new FlushToken(size, latch);
      }
      return FlushToken.EMPTY;
    }

    /**
     * Truncates rather than deletes, so the next open reuses the same path; the store is cleared
     * so definitions are written again.
     */
    public void reset() {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ex) {
          ProbeRegistry.handleThrowable(ex);
        }
        stream = null;
        spool = null;
      }
      if (file != null) {
        try {
          Files.write(file.toPath(), new byte[0], StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
          ProbeRegistry.handleThrowable(ex);
        }
      }
      eventWriter.clear();
    }
  }

  /**
   * count holds the committed spool size; only a token of size 0 without a latch, like EMPTY,
   * counts as done.
   */
  public static class FlushToken {
    public static final FlushToken EMPTY = new FlushToken(0, null);

    public final long count;
    public final CountDownLatch latch;

    public FlushToken(long position, CountDownLatch latch) {
      this.count = position;
      this.latch = latch;
    }

    public boolean isDone() {
      return count == 0 && latch == null;
    }
  }

  public static class RecordResult {
    public final String data;
    public final FlushToken quota;

    public RecordResult(String path, FlushToken token) {
      this.data = path;
      this.quota = token;
    }

    public boolean isDone() {
      return quota.isDone();
    }
  }

  /**
   * capped and complete carry the old-method-data and stale-flush flags of writeRecording; empty
   * only when both tokens are done and neither flag is set.
   */
  public static class RecordInfo {
    public final String data;
    public final FlushToken quota;
    public final String extra;
    public final FlushToken secondaryQuota;
    public final String name;
    public final boolean capped, complete;

    public RecordInfo(String label, String primaryPath, FlushToken primaryToken, String secondaryPath, FlushToken secondaryToken,
        boolean primaryPending, boolean secondaryPending) {
      this.data = primaryPath;
      this.quota = primaryToken;
      this.extra = secondaryPath;
      this.secondaryQuota = secondaryToken;
      this.name = label;
      this.capped = primaryPending;
      this.complete = secondaryPending;
    }

    public boolean isEmpty() {
      return quota.isDone() && secondaryQuota.isDone() && !capped && !complete;
    }
  }

  /**
   * Serializes freed batched ids into memory as soon as they arrive; flushTo writes them, a false
   * terminator and then the definitions they registered.
   */
  public class EventBatch {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream stream = new DataOutputStream(buffer);
    private final RecordStore writer = new RecordStore();

    public void append(EventId eventId) {
      try {
        eventId.registerEntries(writer);
        stream.writeBoolean(true);
        eventId.write(stream, metaData, false);
      } catch (IOException ex) {
        ProbeRegistry.handleThrowable(ex);
      }
    }

    public void flushTo(DataOutputStream stream) throws IOException {
      buffer.writeTo(stream);
      stream.writeBoolean(false);
      writer.writeAll(stream);
    }
  }

  public class ObjectWriter extends SpoolWriter {
    public ObjectWriter() {
    }

    /**
     * Called from eventWriterThread.
     */
    public void writeObjects(List<EventId> entries) {
      if (entries != null && !entries.isEmpty()) {
        try {
          DataOutputStream stream = open();
          writeEntries(stream, eventWriter, metaData, entries, false);
          rotateIfNeeded();
        } catch (Exception ex) {
          ProbeRegistry.handleThrowable(ex);
          // From now on finish throws, so the snapshot fails instead of returning partial data.
          failed = true;
        }
      }
    }

    @Override
    protected void onRotated(long time) {
      // Runs on the writer thread, so the field is volatile for snapshot readers.
      lastTimestamp = time;
    }
  }

  public class MethodWriter extends SpoolWriter {
    private final DataAccumulator buffer;

    public MethodWriter() {
      // Keeps the merged call trees of the spooled chunks; addTree moves them into a snapshot's
      // accumulator.
      buffer = new DataAccumulator(new IndexSet());
    }

    @Override
    public void reset() {
      super.reset();
      buffer.reset();
    }

    /**
     * Called from eventWriterThread.
     */
    public void writeMethodTree(RecordBuffer chunk) {
      try {
        DataOutputStream stream = open();
        MetricSnapshot snapshot = metaData == null ? null : metaData.getSettings();
        for (BaseProbeEvent event : chunk.records) {
          event.accept(eventWriter);
        }
        chunk.writeTo(snapshot, buffer, stream);
        rotateIfNeeded();
      } catch (Exception ex) {
        ProbeRegistry.handleThrowable(ex);
        failed = true;
      }
    }

    @Override
    protected void onRotated(long time) {
      flushPending = true;
    }

    public void addTree(DataAccumulator accumulator, boolean ignoreEmpty) {
      buffer.mergeInto(accumulator, ignoreEmpty);
    }
  }

  private static class SampleTotal {
    long total;

    @Override
    public String toString() {
      return String.valueOf(total);
    }
  }

  private static long computeRotateThreshold(long maxSize) {
    // 5% of caps of at least 100,000,000 bytes, else 10%, minus 5,000: 50,000,000 gives 4,995,000.
    return (maxSize >= 100_000_000 ? maxSize / 20 : maxSize / 10) - 5_000;
  }
  private static long maxFileSize = 1_024_000_000L;
  private static long rotateThreshold = computeRotateThreshold(maxFileSize);

  public static void setProbeFileCap(long size) {
    // Size is in decimal megabytes and raised to at least 10: 200 gives 200,000,000 bytes and a
    // threshold of 9,995,000.
    maxFileSize = Math.max(size, MIN_THRESHOLD_MB) * 1000 * 1000;
    rotateThreshold = computeRotateThreshold(maxFileSize);
  }

  public static void setRetainStack(boolean usedTags) {
    tagsEnabled = usedTags;
  }

  public void setNoConsolidation(boolean noConsolidation) {
    this.noConsolidation = noConsolidation;
  }

  /**
   * Closes both spools and deletes their files.
   */
  public void flushWriters() {
    synchronized (lock) {
      objectWriter.dispose();
      methodWriter.dispose();
    }
  }

  public void setSampleInterval(int interval) {
    this.sampleInterval = interval;
  }

  /**
   * Starts the shared writer thread; until then spool writes and snapshots wait in its queue.
   */
  public static void initializeRecorders() {
    eventWriterThread.start();
  }

  public static void clearEventWriter() {
    // Drops queued tasks, including pending writes and resets of every recorder.
    eventWriterThread.clear();
  }

  private class DefaultEventCreator extends EventCreator {
    @Override
    public RecordEvent create(Object object, EventId eventId) {
      return owner.createEvent("<no creation info available>", eventId);
    }
  }
}
