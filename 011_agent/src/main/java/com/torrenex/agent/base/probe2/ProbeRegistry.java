/*
 * Central static registry for the agent's probe bookkeeping. It hands out cached interception ids
 * per name and interns payload descriptors by their string form. It also keeps per-call-site
 * buffers of metrics nodes, which threads fill through their own merge maps, and the reset methods
 * clear these structures together. Probe settings, control data, dumps and streamed output are
 * written as DataOutputStream formats made of boolean-terminated sections, and probe lists and
 * commands are parsed from byte arrays. A background sampler thread pushes time estimates to every
 * recorder, and most entry points catch Throwable, print it and return null or false.
 */
package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.AgentMode;
import com.torrenex.agent.base.NativeAgentMethods;
import com.torrenex.agent.base.Notifications;
import com.torrenex.agent.base.Profiling;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.RuntimeSupport;
import com.torrenex.agent.base.SplitDispatch;
import com.torrenex.agent.base.complexity.ComplexityBatch;
import com.torrenex.agent.base.complexity.ComplexityReport;
import com.torrenex.agent.base.complexity.ComplexityRegistry;
import com.torrenex.agent.base.filter.FilterState;
import com.torrenex.agent.base.filter.tree.FilterTree;
import com.torrenex.agent.base.io.ExtendedDataInputStream;
import com.torrenex.agent.base.probe2.builtin.JdbcTrackingConfig;
import com.torrenex.agent.base.apache5.intercept.HttpClientProbe;
import com.torrenex.agent.base.probe2.config.ProbeData;
import com.torrenex.agent.base.probe2.config.ProbeException;
import com.torrenex.agent.base.probe2.control.ControlState;
import com.torrenex.agent.base.descriptors.CallNodeBuffer;
import com.torrenex.agent.base.descriptors.NodeData;
import com.torrenex.agent.base.probe2.descriptor.ProbeConfig;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.probe2.events.EventCache;
import com.torrenex.agent.base.executor.ExecutorTracking;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.probe3.CustomProbe;
import com.torrenex.agent.base.config.ConfigLookup;
import com.torrenex.agent.base.descriptors.FlagCodes;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.events.buffer.DataAccumulator;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.probe2.recording.RecorderSupport;
import com.torrenex.agent.base.setup.ConfigSupport;
import com.torrenex.agent.base.tracking.CallTracker;
import com.torrenex.agent.base.trigger.TriggerManager;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.util.JavaVersion;
import java.io.BufferedOutputStream;
import com.torrenex.agent.common.collections.IdFilter;
import com.torrenex.agent.common.collections.IntList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.LockSupport;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.NotNull;

public class ProbeRegistry
{
    /**
     * Default per-site node cap that configure uses when payloadCap is absent; it also seeds
     * hotspotCap before any configuration runs.
     */
    public static final int DEFAULT_PAYLOAD_CAP = 50;

    public static final boolean FLAG_DEFAULT = false;

    /**
     * Type codes passed to the native id factory and written to streams. TYPE_DEFAULT also stands
     * in as plain zero: it is the id returned when split dispatch is off, the call-site id for
     * most lookups and the try count in getIdForMode.
     */
    private static final int TYPE_DEFAULT = 0;

    private static final int TYPE_METHOD = 1;

    private static final int TYPE_PLAIN = 2;

    private static final int TYPE_ERROR = 3;

    private static final int TYPE_TIMING = 4;

    private static final int NO_LIMIT = -1;

    /**
     * Per-call-site buffers keyed by tree id and shared by all threads. addSite creates entries,
     * remapSite moves them between ids and resetAll clears the whole map; recordSite locks on this
     * map only while an agent is attached.
     */
    private static final ConcurrentHashMap<Integer, CallNodeBuffer> sitesById = new ConcurrentHashMap<>();

    /**
     * Volatile because refreshSnapshot and resetProbeState swap in a whole new map instead of
     * clearing it, so readers always see one complete map.
     */
    private static volatile ConcurrentHashMap<String, ProbeEntry> descriptorsByName = new ConcurrentHashMap<>();

    /**
     * Non-null only while refreshSnapshot is rebuilding descriptors; during that window recordSite
     * resolves each node's descriptors against the map being built.
     */
    public static volatile ConcurrentHashMap<String, ProbeEntry> descriptorSnapshot;

    private static final Object descriptorLock = new Object();

    /**
     * Read and incremented only under descriptorLock; resetProbeState puts it back to 1, while
     * refreshSnapshot leaves it unchanged.
     */
    private static int nextDescriptorId = 1;

    /**
     * The single ProbeManager returned by getProbes, built over the shared site map.
     */
    private static final ProbeManager state = new ProbeManager(sitesById, false);

    private static final Object sitesLock = new Object();

    /**
     * Agent counter value captured by the most recent resetAll.
     */
    public static long lastResetCounter;

    /**
     * Name-to-id caches, one per id family. getIdWithType fills each of them through putIfAbsent,
     * and clearPendingIds prunes them by value.
     */
    private static final ConcurrentHashMap<String, Long> methodIds = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Long> startTimeIds = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Long> unknownIds = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Long> jdbcIds = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Long> jmsIds = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Long> jndiIds = new ConcurrentHashMap<>();

    /**
     * Weak handles to every per-thread merge map, so that resetAll can clear the maps of other
     * threads; a map that is no longer referenced is dropped from the list on the next reset.
     */
    private static final LinkedList<WeakReference<ConcurrentHashMap<MetricsNode, MetricsNode>>> weakMaps = new LinkedList<>();

    /**
     * Each thread's map from a node to its accumulated clone. The initializer registers the new
     * map in weakMaps under that list's lock, the same lock resetAll holds while it iterates.
     */
    private static ThreadLocal<ConcurrentHashMap<MetricsNode, MetricsNode>> threadMaps = PlatformSupport.getPlatformHelper().createThreadLocal(() -> 
    {
        synchronized (weakMaps) { ConcurrentHashMap map = new ConcurrentHashMap<>(); weakMaps.add(new WeakReference(map)); return map; }
    });

    /**
     * Timing reference where -1 means unset. recordTiming sets both values through setBaseTimes,
     * resetProbeState clears baseNanos, and ControlSampler computes estimates only once both are
     * set.
     */
    public static long baseNanos = -1;

    public static long baseCounter = -1;

    /**
     * Capacity handed to each new CallNodeBuffer; configure overwrites it with payloadCap.
     */
    public static int hotspotCap = DEFAULT_PAYLOAD_CAP;

    /**
     * Single background sampler thread, started lazily by configure.
     */
    private static ControlSampler sampler = new ControlSampler();

    public static volatile Class<? extends EventRecorder> defaultProbeClass;

    /**
     * Stream of the continuous output opened by startOutput, null when no output is running;
     * handleError and finishOutput null it together with recordStore.
     */
    private static java.io.DataOutputStream outputStream;

    /**
     * Caches in jmsIds, with call-site id 0 and a try count of 1000.
     */
    public static long getId(String interceptionType)
    {
        return getIdWithType(TYPE_DEFAULT, interceptionType, jmsIds, TYPE_DEFAULT, 1000);
    }

    public static long getIdWithCap(String interceptionType, int cap)
    {
        return getIdWithType(TYPE_DEFAULT, interceptionType, methodIds, TYPE_DEFAULT, cap);
    }

    /**
     * Same cache as getIdWithCap but with an explicit call-site id; getActiveSiteId calls it with
     * a cap of 3.
     */
    public static long getIdForSite(int typeId, String interceptionType, int cap)
    {
        return getIdWithType(typeId, interceptionType, methodIds, TYPE_DEFAULT, cap);
    }

    /**
     * JDBC ids are created with type TYPE_ERROR and a try count of 0; the JNDI lookup below uses
     * TYPE_TIMING instead.
     */
    public static long getJdbcId(String interceptionType)
    {
        return getIdWithType(TYPE_DEFAULT, interceptionType, jdbcIds, TYPE_ERROR, 0);
    }

    public static long getJndiId(String interceptionType)
    {
        return getIdWithType(TYPE_DEFAULT, interceptionType, jndiIds, TYPE_TIMING, 0);
    }

    /**
     * The mode picks both the cache and the type code: true uses startTimeIds with TYPE_METHOD,
     * false uses unknownIds with TYPE_PLAIN. The try count passed is TYPE_DEFAULT, that is 0.
     */
    public static long getIdForMode(String interceptionType, boolean startTimeMode)
    {
        int typeCode; ConcurrentHashMap id;

        if (startTimeMode)
        {
            typeCode = TYPE_METHOD; id = startTimeIds;
        }
        else
        {
            typeCode = TYPE_PLAIN; id = unknownIds;
        }

        return getIdWithType(TYPE_DEFAULT, interceptionType, id, typeCode, TYPE_DEFAULT);
    }

    /**
     * This is the main method for assigning interception ids.
     */
    private static long getIdWithType(int callSiteId, String interceptionType, ConcurrentHashMap<String, Long> idMap, int methodTypeId, int maxTryCount)
    {
        // A null name shares one cache entry with the literal key, so null and the string "<null>"
        // map to the same id.
        if (interceptionType == null)
            interceptionType = "<null>";

        Long id = idMap.get(interceptionType);
        if (id == null)
        {
            // Without split dispatch no native id is created and nothing is cached, so callers get
            // 0 meanwhile and a later call reaches the native factory again.
            if (!SplitDispatch.enabled)
                return TYPE_DEFAULT;
            // Two threads can both miss and both call the native factory. putIfAbsent keeps the
            // first stored id and the losing thread returns that one, so once an id is stored
            // every caller sees the same id for that name.
            id = AgentNatives.createInterceptionMethodId(callSiteId, interceptionType, methodTypeId, maxTryCount);
final Long existing = idMap.putIfAbsent(interceptionType, id);
            if (existing != null)
                id = existing;
        }
        return id;
    }

    /**
     * Drops cached names whose id equals one of the given ids, so the next lookup for such a name
     * asks the native side again. A zero argument clears nothing in its family, and the method-id
     * family is filtered against two values in a single pass.
     */
    static void clearPendingIds(long fidNew, long fidNewSij, long fidCreatedCallSites, long fidPopCallSite, long fidExceptionCallSite)
    {
        clearIdsWithValue(fidNew, startTimeIds);
        clearIdsWithValue(fidNewSij, unknownIds);
        clearIdsWithValue(fidExceptionCallSite, jmsIds);
        if (fidCreatedCallSites != 0 || fidPopCallSite != 0)
            methodIds.entrySet().removeIf(entry -> entry.getValue() == fidCreatedCallSites || entry.getValue() == fidPopCallSite);
    }

    /**
     * Removes every entry whose value equals fid; a fid of 0 skips the scan.
     */
    private static void clearIdsWithValue(long fid, ConcurrentHashMap<String, Long> map)
    {
        if (fid != 0)
            map.entrySet().removeIf(entry -> entry.getValue() == fid);
    }

    private static void setHotspotCap(int cap)
    {
        hotspotCap = cap;
    }

    /**
     * Rebuilds the descriptor map from the payloads that site nodes currently hold, keyed by each
     * payload's string. During the rebuild the new map is published as descriptorSnapshot so that
     * concurrent recordSite calls resolve against it. Each recorder then resolves its own
     * descriptors, and the map replaces descriptorsByName. Descriptors not reachable from any site
     * node are not carried over. Runs under sitesLock, so two refreshes cannot interleave.
     */
    public static void refreshSnapshot()
    {
        synchronized (sitesLock)
        {
            try
            {
                final ConcurrentHashMap<String, ProbeEntry> newMap = new ConcurrentHashMap<>();

                // Published before it is filled, so nodes recorded during the loop are already
                // resolved against the map being built.
                descriptorSnapshot = newMap;

                for (CallNodeBuffer site : sitesById.values())
                {
                    if (site != null && site.nodes != null)
                    {
                        // The cast requires every payload to be a ProbeEntry. Any other type
                        // throws, and the catch then leaves descriptorsByName as it was.
                        for (MetricsNode node : site.nodes)
                            if (node != null && node.getPayload() != null && node.getPayload().toString() != null)
                                newMap.put(node.getPayload().toString(), (ProbeEntry) node.getPayload());
                    }
                }

for (ProbeContext probeContext : getProbes().probes)
                    probeContext.getCollector().resolveDescriptors(newMap);

                // The swap happens before the snapshot is cleared, so at every moment one of the
                // two fields holds the rebuilt map; recorders flush their state only after the
                // swap.
                descriptorsByName = newMap;
                descriptorSnapshot = null;

for (ProbeContext probeContext : getProbes().probes)
                    probeContext.getCollector().flushProbeState();

            }
            // if anything goes wrong, ensure that descriptorSnapshot is reset
            catch (Throwable t)
            {
                descriptorSnapshot = null;
            }
        }
    }

    /**
     * Interns a descriptor for any object by its string form. A ProbeEntry is returned as it is.
     * The first lookup takes no lock; on a miss it is repeated under descriptorLock before a new
     * entry gets the next id. Example: right after a reset, the first call with "a" creates id 1,
     * and a second call with "a" returns that same entry from the fast path.
     */
    public static ProbeEntry getDescriptor(Object object)
    {
        if (object instanceof ProbeEntry)
            return (ProbeEntry) object;

        String name; // Prevent null strings from being stored
        if (object == null)
            name = "<null>";
        else
        {
            name = object.toString();
            if (name == null)
                name = "<null>";
        }

        // First get the descriptor without a synchronized block.
        ProbeEntry descriptor = descriptorsByName.get(name);
        if (descriptor != null)
            return descriptor;

        synchronized (descriptorLock)
        {
            // Now check again, because in the meantime, the map could have been
            // replaced when calling refreshSnapshot.
            descriptor = descriptorsByName.get(name);
            if (descriptor != null)
                return descriptor;
int id = nextDescriptorId++;
            descriptor = new ProbeEntry(id, name);
            descriptorsByName.put(name, descriptor);
return descriptor;
        }
    }

    /**
     * enterSite, exitSite and unwindSite hand the node to the context's recorder as an allocation,
     * a free and a release respectively, and each returns the node it was given so calls can be
     * chained.
     */
    public static MetricsNode enterSite(ProbeContext state, MetricsNode site)
    {
        state.getCollector().recordAlloc(site);
return site;
    }

    public static MetricsNode exitSite(ProbeContext state, MetricsNode site)
    {
        state.getCollector().recordFree(site);
return site;
    }

    public static MetricsNode unwindSite(ProbeContext state, MetricsNode site)
    {
        state.getCollector().recordRelease(site);
return site;
    }

    /**
     * Resets in place every node whose type code matches, in all sites; the buffers stay in the
     * map and keep their slots.
     */
    public static void resetSitesOfType(int typeId)
    {
for (CallNodeBuffer site : sitesById.values())
            if (site != null && site.nodes != null)
            {
                for (MetricsNode node : site.nodes)
                    if (node != null && node.getTypeCode() == typeId)
                        node.reset();
            }
    }

    /**
     * Merges a finished node into the calling thread's map. A node already present as a key
     * absorbs it through accumulate; otherwise a clone is stored in the map and added to the
     * shared buffer for its tree id. Because only the clone is stored, the caller's own node never
     * enters the shared structures. Nodes with tree id 0 are ignored.
     */
    public static void recordSite(MetricsNode node)
    {
        if (node.getTreeId() == 0)
            return;
        try
        {
            // The field is read once into a local, so the null check and the use see the same map
            // even if refreshSnapshot clears the field in between.
            ConcurrentHashMap<String, ProbeEntry> descriptorSnapshot = ProbeRegistry.descriptorSnapshot;
            if (descriptorSnapshot != null)
                node.resolveDescriptors(descriptorSnapshot);
            ConcurrentHashMap<MetricsNode, MetricsNode> threadMap = threadMaps.get();

            MetricsNode old = threadMap.get(node);
            if (old != null)
                old.accumulate(node);
            else
            {
                old = (MetricsNode) node.clone();
                threadMap.put(old, old);
Integer treeId = old.getTreeId();
                // Insertion is serialized on sitesById only while an agent is attached; otherwise
                // addSite relies on putIfAbsent when two threads create a buffer at once.
                if (Agent.isAttached())
                {
                    synchronized (sitesById)
                    {
                        addSite(old, treeId, threadMap);
                    }
                }
                else
                    addSite(old, treeId, threadMap);
            }
        }
        // failures while recording a site are ignored
        catch (Throwable t)
        {
        }
    }

    /**
     * Adds a node to the buffer for its tree id, creating the buffer with the current hotspotCap
     * when none exists. If another thread stored a buffer first, putIfAbsent returns it and the
     * node is added there, and the buffer built here is discarded.
     */
    private static void addSite(MetricsNode node, Integer treeId, ConcurrentHashMap<MetricsNode, MetricsNode> threadMap)
    {
        CallNodeBuffer siteHotspot = sitesById.get(treeId);
        if (siteHotspot == null)
        {
            siteHotspot = new CallNodeBuffer(node, hotspotCap, threadMap);
            CallNodeBuffer existing = sitesById.putIfAbsent(treeId, siteHotspot);
            if (existing != null)
                existing.add(node, threadMap);
        }
        else
        {
            siteHotspot.add(node, threadMap);
        }
    }

    public static NodeData getProbeNodeData(ProbeContext state)
    {
        return state.getCollector().getNodeData();
    }

    /**
     * Stamps the node with the recorder's current timestamp; a null node is ignored.
     */
    public static void markNanoTime(ProbeContext state, MetricsNode node)
    {
        if (node != null)
            node.setTimestamp(state.getCollector().getTimestamp());
    }

    /**
     * Null-tolerant form of enterSite that returns whatever node it was given.
     */
    public static MetricsNode beginPhase(ProbeContext state, MetricsNode node)
    {
        if (node != null)
            enterSite(state, node);
return node;
    }

    /**
     * Clears the merge maps of all threads, then every site buffer, and records the agent counter
     * at the time of the reset. Other threads' maps are reached through weakMaps, so their
     * contents are emptied even though those threads keep their thread-local entries.
     */
    public static void resetAll()
    {
        synchronized (weakMaps)
        {
Iterator<WeakReference<ConcurrentHashMap<MetricsNode, MetricsNode>>> it = weakMaps.iterator();
            while (it.hasNext())
            {
                WeakReference<ConcurrentHashMap<MetricsNode, MetricsNode>> weakMap = it.next();
                Map<MetricsNode, MetricsNode> map = weakMap.get();
                if (map == null)
                    it.remove(); // clean up maps that are no longer referenced
                else
                    map.clear();
            }
        }
        sitesById.clear();
        lastResetCounter = Agent.getCounter();
        ExecutorTracking.resetCallSiteState();
}

    /**
     * Clears caches, flags, sites and recorders under the eventCodes lock, so recordTiming cannot
     * add a code in the middle of the reset. When the agent is disabled, trigger settings are
     * reset together with the ProbeRegistry2 probes; otherwise settings and the current control
     * state are only cleared. Descriptors restart at id 1 in a fresh map. Notification probes may
     * be null.
     */
    static void resetProbeState(Notifications.Probe[] notificationProbes)
    {
        EventCache.reset();
CallTracker.clear();
        ProbeFlags.reset();
        resetAll();
        getProbes().segmentIds.clear();
        synchronized (state.eventCodes)
        {
            if (Agent.isAgentDisabled())
            {
                TriggerManager.settings.reset();
                ProbeRegistry2.resetProbes();
            }
            else
            {
                TriggerManager.settings.clear();
                ControlState.current.clear();
            }
            getProbes().eventCodes.clear();
for (ProbeContext probeContext : getProbes().probes)
                probeContext.getCollector().reset();
// Clearing baseNanos makes the next recordTiming call set new base times and wake the sampler.
baseNanos = -1;
            SessionState.instance.reset();
            if (notificationProbes != null)
                for (Notifications.Probe notificationProbe : notificationProbes)
                    notificationProbe.reset();
        }
        synchronized (descriptorLock)
        {
            descriptorsByName = new ConcurrentHashMap<>();
            nextDescriptorId = 1;
        }
        FilterState.reset();
}

    public static ProbeManager getProbes()
    {
        return state;
    }

    /**
     * Lets every active recorder remap its sites from initialSites[i] to siteRemap[i]. The arrays
     * are read in parallel, so siteRemap must be at least as long as initialSites. Shared site
     * buffers are moved only when some recorder reports remapped sites, and node removal touches
     * only the calling thread's merge map.
     */
    static void configureProbes(int[] initialSites, int[] siteRemap, boolean clear)
    {
        boolean remap = false;
        for (ProbeContext probeContext : getProbes().probes)
        {
            if (!probeContext.isActive())
                continue;
            EventRecorder rec = probeContext.getCollector();
            rec.remapSites(initialSites, siteRemap, clear);
            remap |= rec.hasRemappedSites();
        }
        if (remap)
        {
            Map<MetricsNode, MetricsNode> threadMap = threadMaps.get();
            for (int i = 0; i < initialSites.length; i++)
                remapSite(initialSites[i], siteRemap[i], clear, threadMap);
        }
}

    /**
     * Takes the buffer for from out of the site map. With clear, nodes in slots before count are
     * recorded again under the new id through recordSite, and nodes in later slots are merged into
     * the target buffer only if that buffer already exists. Without clear, every node is retagged
     * and the whole buffer is stored under to, replacing any buffer held there. A missing source
     * buffer does nothing.
     */
    private static void remapSite(int from, int to, boolean clear, java.util.Map threadMap)
    {
        CallNodeBuffer callSite = sitesById.remove(from);
        if (callSite != null)
        {
            MetricsNode[] nodes = callSite.nodes;
            if (clear)
            {
                if (nodes != null)
                {
                    for (int i = 0; i < nodes.length && i < callSite.count; i++)
                    {
                        MetricsNode node = nodes[i];
                        if (node != null)
                        {
                            // The node leaves the calling thread's map before its tree id changes
                            // and it is recorded again under the new id.
                            threadMap.remove(node);
                            node.setTreeId(to);
                            recordSite(node);
                        }
                    }
                    for (int i = callSite.count; i < nodes.length; i++)
                    {
                        MetricsNode node = nodes[i];
                        if (node != null)
                        {
                            threadMap.remove(node);
                            node.setTreeId(to);
                            CallNodeBuffer newSite = sitesById.get(to);
                            if (newSite != null)
                                newSite.merge(node);
                        }
                    }
                }
            }
            else
            {
                if (nodes != null)
                    for (MetricsNode node : nodes)
                        if (node != null)
                        {
                            threadMap.remove(node);
                            node.setTreeId(to);
                        }
                sitesById.put(to, callSite);
            }
        }
    }

    /**
     * Gets the current state of all probe settings in one call.
     */
    public static byte[] getProbeSnapshot(ProbeManager state, boolean trackingAgent)
    {
        // Layout: for a non-tracking agent, a leading boolean tells whether the manager is active,
        // then comes the probe list from writeProbes. A null manager writes false and an empty
        // list. Errors are printed and yield null.
        try
        {
            ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(outBuf);
            if (!trackingAgent)
                out.writeBoolean(state != null && state.active);
            writeProbes(state == null ? null : state.probes, out);
            return outBuf.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Each probe that is not force-disabled becomes a record of true, name, probe id, then a flag
     * followed by the descriptor when one exists. A single false ends the list, and that false is
     * all that a null array produces. loadProbes reads the same shape for version 30 and later.
     */
    public static void writeProbes(ProbeContext[] probeContexts, DataOutputStream out) throws IOException
    {
        if (probeContexts != null)
            for (ProbeContext probeContext : probeContexts)
            {
                if (probeContext.isForceDisabled())
                    continue;
                out.writeBoolean(true);
                out.writeUTF(probeContext.getName());
                out.writeInt(probeContext.getProbeId());
                ProbeDescriptor desc = probeContext.getMetaData();
                if (desc == null)
                    out.writeBoolean(false);
                else
                {
                    out.writeBoolean(true);
                    desc.write(out);
                }
            }
        out.writeBoolean(false);
    }

    /**
     * Parses a probe list into contexts that all use the current defaultProbeClass and registers
     * them with the manager. Versions before 30 start with three built-in entries with ids -1, -2
     * and -3, followed by a count-prefixed list of type id and descriptor name. Later versions use
     * the boolean-terminated records of writeProbes, with names passed through NameAliases. A
     * parse error is printed, and the contexts read up to that point are still registered.
     */
    static void loadProbes(ProbeManager state, byte[] probeBytes, int version)
    {
        List<ProbeContext> probeContexts = new ArrayList<ProbeContext>();
        Class<? extends EventRecorder> defaultProbeClass = ProbeRegistry.defaultProbeClass;
        try
        {
            DataInput in = new DataInputStream(new ByteArrayInputStream(probeBytes));
            if (version < 30)
            {
                // creates entries for the built-in probes
                probeContexts.add(new ProbeContext("builtin.JdbcProbe", defaultProbeClass, new ProbeConfig(ProbeDescriptor.create("JDBC").setHotspot(true), null), -1));
                probeContexts.add(new ProbeContext("builtin.JmsProbe", defaultProbeClass, new ProbeConfig(ProbeDescriptor.create("JMS").setHotspot(true), null), -2));
                probeContexts.add(new ProbeContext("builtin.JndiProbe", defaultProbeClass, new ProbeConfig(ProbeDescriptor.create("JNDI").setHotspot(true), null), -3));
                // reads other probe entries
                int numProbes = in.readInt();
                for (int i = 0; i < numProbes; i++)
                {
                    int typeId = in.readInt();
                    String name = in.readUTF();
                    // Legacy entries get a name made from the type id; for example, type 7 with
                    // name X becomes context probe7 with a descriptor created from X.
                    probeContexts.add(new ProbeContext("probe" + typeId, defaultProbeClass, new ProbeConfig(ProbeDescriptor.create(name).setHotspot(true), null), typeId));
                }
            }
            else
            {
                while (in.readBoolean())
                {
                    final String name = NameAliases.resolveAlias(in.readUTF());
                    final int typeId = in.readInt();
                    ProbeDescriptor desc = null;
                    if (in.readBoolean())
                    {
                        desc = new ProbeDescriptor();
                        desc.read(in, name, version);
                    }
                    // Only the JDBC probe gets a tracking config; every other probe gets null.
                    JdbcTrackingConfig trackingConfig = null;
                    if (name.equals("builtin.JdbcProbe"))
                    	trackingConfig = new JdbcTrackingConfig();
                    probeContexts.add(new ProbeContext(name, defaultProbeClass, new ProbeConfig(desc, trackingConfig), typeId));
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        state.register(probeContexts);
    }

    /**
     * Clears the written flag of every interned descriptor, the flag that openEntry sets and the
     * unselected path of writeSelectedProbes checks. Errors are ignored.
     */
    public static void flushDescriptors()
    {
        try
        {
            for (ProbeEntry desc : descriptorsByName.values())
                desc.setWritten(false);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Decodes a command payload by its type and applies it. Type 87 reads a recorder class name,
     * two flags and a short-prefixed flag array, where a count of zero or less passes null. Type
     * 90 reads an id string, a flag and filter codes. Type 126 reads a boolean-terminated list of
     * type ids followed by two flags. Type 127 changes HTTP client body timing. Other types only
     * print a message, and any failure is printed.
     */
    static void handleProbeCommand(int commandType, byte[] data)
    {
        try
        {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
            if (commandType == 87)
            {
                String recorderClassName = dataIn.readUTF();
                boolean prevInstrumented = dataIn.readBoolean();
                boolean instrument = dataIn.readBoolean();
                short numConfigs = dataIn.readShort();
                boolean[] configs = null;
                if (numConfigs > 0)
                {
                    configs = new boolean[numConfigs];
                    for (int i = 0; i < numConfigs; i++)
                        configs[i] = dataIn.readBoolean();
                }
                Agent.instrumentProbes(recorderClassName, prevInstrumented, instrument, configs, false);
            }
            else if (commandType == 90)
            {
                String fid = dataIn.readUTF();
                boolean addFilterBeforeInstrumentation = dataIn.readBoolean();
                FlagCodes filters = new FlagCodes();
                filters.read(dataIn, Integer.MAX_VALUE);
                Agent.instrumentProbe(fid, filters, addFilterBeforeInstrumentation, false);
            }
            else if (commandType == 126)
            {
                List<Integer> typeIds = new ArrayList<>();
                while (dataIn.readBoolean())
                    typeIds.add(dataIn.readInt());
                ExecutorTracking.applyTrackedTypesWithFlags(typeIds, dataIn.readBoolean(), dataIn.readBoolean());
            }
            else if (commandType == 127)
            {
                // Body timing is changed while the HTTP client probe is not instrumented: if the
                // probe was active, it is removed first and then reinstated with its earlier
                // detailed-recording flag.
                boolean record = dataIn.readBoolean();
                final ProbeContext httpClientProbeContext = getProbes().findProbe("builtin.HttpClientProbe");
                boolean trackingAgent = httpClientProbeContext.getCollector().isDetailedRecording(); 
                boolean instrumented = httpClientProbeContext.isActive(); 
                if (instrumented)
                	// remove the HttpClientProbe temporarily
                    Agent.instrumentProbes("builtin.HttpClientProbe", false, false, null, false);
                HttpClientProbe.setBodyTiming(record);
                if (instrumented)
                	// reinstate the HttpClientProbe
                    Agent.instrumentProbes("builtin.HttpClientProbe", instrumented, trackingAgent, null, false);
            }
            else
                System.err.println("JProfiler> unknown probe command " + commandType);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Serializes executor tracking state, then a name plus control data for each probe whose
     * recorder has some, ended by false, followed by complexity flags, filter state and probe
     * flags. Tracking and non-tracking requests use separate reusable buffers in the manager,
     * reset on each call, so the returned array is a copy. The tracking form writes only the
     * complexity enabled flag; the other form also writes the recording flag.
     */
    static byte[] getControlData(boolean currentTrackingAgent, boolean tracking)
    {
        try
        {
            ByteArrayOutputStream outBuf;
            DataOutputStream out;
            if (tracking)
            {
                outBuf = state.trackingBuffer;
                out = state.trackingOut;
            }
            else
            {
                outBuf = state.buffer;
                out = state.out;
            }
            outBuf.reset();
            ExecutorTracking.writeState(out);
            for (ProbeContext probeContext : getProbes().probes)
            {
                if (probeContext.isForceDisabled())
                    continue;
                if (probeContext.getCollector().hasControlData(currentTrackingAgent))
                {
                    out.writeBoolean(true);
                    out.writeUTF(probeContext.getName());
                    probeContext.getCollector().writeControlData(out, currentTrackingAgent);
                }
            }
            out.writeBoolean(false);
            if (currentTrackingAgent)
                out.writeBoolean(ComplexityRegistry.isEnabled());
            else
            {
                out.writeBoolean(ComplexityRegistry.isEnabled());
                out.writeBoolean(ComplexityRegistry.isRecording());
            }
            FilterState.writeControlData(out, currentTrackingAgent);
            ProbeFlags.write(out, currentTrackingAgent);
            return outBuf.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the event codes as a count plus ints, then each probe that has dump data as true,
     * name and data, ended by false. Everything is written under the eventCodes lock, so no code
     * is appended during the write. Once the file is open it is closed in every case, and any
     * failure returns false.
     */
    static boolean writeProbeDump(ProbeManager state, byte[] path)
    {
        try
        {
            writeDumpPath(state, path);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(state.dumpPath)));
            try
            {
            IntList eventCodes = state.eventCodes;
            synchronized (eventCodes)
            {
                out.writeInt(eventCodes.size());
                for (int i = 0; i < eventCodes.size(); i++)
                    out.writeInt(eventCodes.getInt(i));
                for (ProbeContext probeContext : state.probes)
                {
                    if (probeContext.isForceDisabled() || !probeContext.getCollector().hasDumpData())
                        continue;
                    out.writeBoolean(true);
                    out.writeUTF(probeContext.getName());
                    probeContext.getCollector().writeData(out, true);
                }
                out.writeBoolean(false);
            }
            }
            finally
            {
                out.close();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    static void notifyProbeListener(Notifications.Probe probe)
    {
        for (ProbeContext probeContext : state.probes)
            probeContext.getCollector().notifyProbe(probe);
    }

    /**
     * Records one probe into the dump file and returns a six-slot result. Slots 0 and 1 hold the
     * accumulator data and its segment ids when an accumulator was used. Slots 2 to 4 hold the
     * record data, a one-element quota count and a one-element latch array when the recorder
     * returned a result. Start-stop mode uses only an accumulator, quota mode only a record
     * result, and the default mode both. Returns null when the probe is unknown or anything fails.
     */
    static java.lang.Object[] recordDump(ProbeManager state, String activeProbeClassName, byte[] path, Notifications.Probe[] notificationProbes, long startQuota, boolean useQuota, boolean startStop)
    {
        try
        {
            writeDumpPath(state, path);
// The store is emptied first, so only descriptors collected during this recording are written
// after the probe data.
state.descriptorStore.clear();
            Object[] result = new Object[6];

            ProbeContext probeContext = state.findProbe(activeProbeClassName);
            if (probeContext == null)
                return null;
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(state.dumpPath)));
            DataAccumulator streamAcc = null;
            EventRecorder.RecordResult recordResult = null;
            try
            {
            if (startStop)
            {
                streamAcc = new DataAccumulator(state.segmentIds);
                probeContext.getCollector().recordStartStop(out, streamAcc, state.descriptorStore, startQuota);
            }
            else if (useQuota)
                recordResult = probeContext.getCollector().recordWithQuota(out, state.descriptorStore);
            else
            {
                streamAcc = new DataAccumulator(state.segmentIds);
                recordResult = probeContext.getCollector().record(out, streamAcc, state.descriptorStore, notificationProbes);
            }
            state.descriptorStore.writeAll(out);
            }
            finally
            {
                out.close();
            }
            if (streamAcc != null)
                fillRecordResult(result, streamAcc);
            if (recordResult != null)
            {
                result[2] = recordResult.data;
                result[3] = new long[] { recordResult.quota.count };
                if (recordResult.quota.latch != null)
                    result[4] = new CountDownLatch[] { recordResult.quota.latch };
            }
            return result;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Null entries are skipped, because the latch pairs built by startOutput can hold a null
     * latch.
     */
    static void countDownLatches(CountDownLatch[] latches)
    {
        for (CountDownLatch latch : latches)
            if (latch != null)
                latch.countDown();
    }

    /**
     * Fills slots 0 and 1 with the data snapshot and the segment ids, widened from int to long in
     * iterator order.
     */
    private static void fillRecordResult(java.lang.Object[] result, DataAccumulator streamingAcc)
    {
        result[0] = streamingAcc.getData().snapshot();
        long[] segmentIds = new long[streamingAcc.getSegmentIds().size()];
        int j = 0;
java.util.PrimitiveIterator.OfInt iterator = streamingAcc.getSegmentIds().intIterator();
        while (iterator.hasNext())
            segmentIds[j++] = iterator.nextInt();
result[1] = segmentIds;
    }

    /**
     * The first path given is converted and its file prepared; while dumpPath is set, later calls
     * keep that path and ignore their argument.
     */
    private static void writeDumpPath(ProbeManager state, byte[] path)
    {
        if (state.dumpPath == null)
        {
            state.dumpPath = JavaVersion.toPath(path);
            ConfigSupport.prepareFile(new File(state.dumpPath));
        }
    }

    /**
     * Writes descriptors as true-prefixed entries ended by false. With selectedOnly, the given
     * type ids are looked up in the store, and a null or empty list returns false at once;
     * otherwise every stored descriptor not yet written is taken. The file is opened only for the
     * first entry, so when nothing matches no file is written and false is returned. The selected
     * path always empties the store at the end, even on failure.
     */
    static boolean writeSelectedProbes(ProbeManager state, byte[] path, boolean selectedOnly, int[] typeIds)
    {
        try
        {
            if (selectedOnly && (typeIds == null || typeIds.length == 0))
                return false;
            writeDumpPath(state, path);
            DataOutputStream out = null;
            try
            {
            if (selectedOnly)
            {
                for (int typeId : typeIds)
                {
ProbeEntry descriptor = state.descriptorStore.getRecord(typeId);
                    if (descriptor != null)
                        out = openEntry(state, out, descriptor);
                }
            }
            else
            {
                for (ProbeEntry descriptor : state.descriptorStore.getAllRecords())
                    if (!descriptor.isWritten())
                        out = openEntry(state, out, descriptor);
            }
            if (out == null)
                return false;
            out.writeBoolean(false);
            }
            finally
            {
                if (out != null)
                    out.close();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
        finally
        {
            if (selectedOnly)
                state.descriptorStore.clear();
        }
        return true;
    }

    /**
     * Opens the dump file on first use, appends one entry and marks the descriptor written. On
     * failure it closes only a stream it opened itself, leaving a caller's stream to the caller's
     * finally block.
     */
    private static DataOutputStream openEntry(ProbeManager state, DataOutputStream out, ProbeEntry descriptor) throws IOException
    {
        DataOutputStream opened = null;
        if (out == null)
            out = opened = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(state.dumpPath)));
        try
        {
            out.writeBoolean(true);
            descriptor.writeTo(out);
        }
        catch (Throwable t)
        {
            if (opened != null)
                opened.close();
            throw t;
        }
        descriptor.setWritten(true);
        return out;
    }

    /**
     * Writes two node lists from the reset shared buffer, each ended by a zero byte: first the
     * nodes collected for the given type ids, then those collected for the negated ids. The
     * caller's array is negated in place, so ids 3 and 5 come back as -3 and -5. The query is
     * cleared after each pass.
     */
    static byte[] getDumpBytes(ProbeManager state, int[] typeIds)
    {
        try
        {
            Collection<MetricsNode> nodes = state.nodeQuery.collect(state.sites, typeIds);
            state.buffer.reset();
            for (MetricsNode node : nodes)
                writeNode(state, node, false);
            state.nodeQuery.clear();
            state.out.writeByte(0);
            for (int i = 0; i < typeIds.length; i++)
                typeIds[i] = -typeIds[i];
            nodes = state.nodeQuery.collect(state.sites, typeIds);
            for (MetricsNode node : nodes)
                writeNode(state, node, false);
            state.nodeQuery.clear();
            state.out.writeByte(0);
            return state.buffer.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    static byte[] readComplexity(byte[] data) throws IOException
    {
        new ComplexityReport().readFrom(new ExtendedDataInputStream(new ByteArrayInputStream(data)), 69);
        return null;
    }

    static void setComplexityEnabled(boolean enabled)
    {
        ComplexityRegistry.setEnabled(enabled);
    }

    /**
     * Serializes every complexity batch into the shared buffer after resetting it.
     */
    static byte[] getRecordedBytes(ProbeManager state)
    {
        try
        {
            state.buffer.reset();
            writeAllNodes(state, state.out);
            return state.buffer.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Each complexity batch is written after a true flag and a false ends the list; recorded bytes
     * and the streamed output share this format.
     */
    private static void writeAllNodes(ProbeManager state, DataOutput out) throws IOException
    {
        for (ComplexityBatch call : state.complexityBatches)
        {
            out.writeBoolean(true);
            call.write(out);
        }
        out.writeBoolean(false);
    }

    /**
     * An empty active filter tree returns false before any dump path or file is touched.
     */
    static boolean writeFilterDump(ProbeManager state, byte[] path)
    {
        try
        {
            FilterTree activeTree = state.filterTrees.getTree(true);
            if (activeTree.isEmpty())
                return false;
            writeDumpPath(state, path);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(state.dumpPath)));
            activeTree.write(out);
out.close();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
return true;
    }

    static byte getFilterState()
    {
        return FilterState.current().getCode();
    }

    /**
     * Writes the recorder's samples for one tree with their payload children, followed by two zero
     * bytes; a null sample array yields just the two bytes.
     */
    static byte[] getNodesForTree(ProbeManager state, long treeId)
    {
        try
        {
MetricsNode[] nodes = state.getCollector().getSamples(treeId);
            state.buffer.reset();
            if (nodes != null)
            {
                for (MetricsNode node : nodes)
                    writeNode(state, node, true);
            }
            state.out.writeByte(0);
            state.out.writeByte(0);
            return state.buffer.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Nodes with a count of zero or less are skipped. When payloads are included and the node has
     * children, the type byte is 2 and the node writes its extended form; otherwise the byte comes
     * from typeCodeOf, which never returns 2, so a reader can tell the two forms apart. The
     * payload descriptors of the children and of the node are passed to the descriptor store.
     */
    private static void writeNode(ProbeManager state, MetricsNode node, boolean includePayload) throws IOException
    {
        if (node.getCount() <= 0)
            return;
        Collection<? extends MetricsNode> args = includePayload ? node.getChildren() : null;
        boolean ext = args != null && !args.isEmpty();
        state.out.writeByte(ext ? 2 : typeCodeOf(node));
        node.write(state.out, ext);
        if (ext)
            for (MetricsNode arg : args)
            {
                if (arg.getPayload() != null)
                {
                    ProbeEntry descriptor = (ProbeEntry) arg.getPayload();
                    state.descriptorStore.accept(descriptor);
                }
            }
        if (node.getPayload() != null)
        {
            ProbeEntry descriptor = (ProbeEntry) node.getPayload();
            state.descriptorStore.accept(descriptor);
        }
    }

    /**
     * Writes the event codes, then one section per probe through writeRecord, ended by false, all
     * under the eventCodes lock. Only non-empty record infos are returned, in probe order, and
     * startOutput lays out its result array in that order.
     */
    private static List<EventRecorder.RecordInfo> collectRecords(DataOutputStream out, DataAccumulator streamAcc, @NotNull RecordStore ts, Notifications.Probe[] notificationProbes, long startQuota, boolean startStop) throws IOException, ExecutionException, InterruptedException
    {
        final List<EventRecorder.RecordInfo> recordResults = new ArrayList<EventRecorder.RecordInfo>();

IntList eventCodes = state.eventCodes;
        synchronized (eventCodes)
        {
            out.writeInt(eventCodes.size());
            for (int i = 0; i < eventCodes.size(); i++)
                out.writeInt(eventCodes.getInt(i));

            for (final ProbeContext probeContext : getProbes().probes)
            {
                EventRecorder.RecordInfo recordResult = writeRecord(out, streamAcc, ts, probeContext, notificationProbes, startQuota, startStop);
                if (recordResult != null && !recordResult.isEmpty())
                    recordResults.add(recordResult);
            }
            out.writeBoolean(false);
        }
        return recordResults;
    }

    /**
     * For a probe that is not force-disabled, writes true and the name, then the records, summary,
     * data and finish in that fixed order. A force-disabled probe writes nothing and yields null,
     * so the section list stays well formed.
     */
    private static EventRecorder.RecordInfo writeRecord(DataOutputStream out, DataAccumulator streamAcc, @NotNull RecordStore ts, ProbeContext probeContext, Notifications.Probe[] notificationProbes, long startQuota, boolean startStop) throws IOException, ExecutionException, InterruptedException
    {
        if (!probeContext.isForceDisabled())
        {
            out.writeBoolean(true);
            out.writeUTF(probeContext.getName());
EventRecorder.RecordInfo recordResult = probeContext.getCollector().recordAll(out, streamAcc, ts, notificationProbes, startQuota, startStop);
            probeContext.getCollector().writeSummary(out);
            probeContext.getCollector().writeData(out, false);
            probeContext.getCollector().writeFinish(out);
            return recordResult;
        }
return null;
    }

    /**
     * Descriptor store for the running output; startOutput replaces it, and finishOutput and
     * handleError set it to null.
     */
    private static RecordStore recordStore = new RecordStore();

    /**
     * A full output collects the records of every call tree.
     */
    private static final IdFilter ALL_IDS = new IdFilter()
    {
        @Override
        public boolean contains(int id)
        {
            return true;
        }

        @Override
        public void clear()
        {
        }
    };

    /**
     * Appends complexity batches and filter state to the running output and closes it. Returns
     * whether an output was running; the stream and store are cleared even when writing fails.
     */
    static boolean finishOutput()
    {
        if (outputStream != null)
            try
            {
                writeAllNodes(state, outputStream);
                FilterState.writeDump(outputStream);
                outputStream.close();
            }
            catch (Throwable ex)
            {
                handleError(ex);
            }
        boolean wasRunning = outputStream != null;
        outputStream = null;
        recordStore = null;
        return wasRunning;
    }

    /**
     * Appends the nodes with a positive count from every site, ended by false, then each interned
     * descriptor as true plus its data, accepting each into recordStore before the store writes
     * its contents. Does nothing when no output is running, and an error closes the output.
     */
    static void flushOutput()
    {
        if (outputStream != null)
            try
            {
for (CallNodeBuffer site : sitesById.values())
                    if (site != null && site.nodes != null)
                    {
                        for (MetricsNode node : site.nodes)
                            if (node != null && node.getCount() > 0)
                            {
                                outputStream.writeByte(typeCodeOf(node));
node.write(outputStream, false);
                            }
                    }
                outputStream.writeBoolean(false);
                for (ProbeEntry descriptor : descriptorsByName.values())
                {
                    outputStream.writeBoolean(true);
                    descriptor.writeTo(outputStream);
                    recordStore.accept(descriptor);
                }
recordStore.writeAll(outputStream);
            }
            catch (Throwable ex)
            {
                handleError(ex);
            }
    }

    /**
     * Folds TYPE_PLAIN into TYPE_METHOD, so a node of type 2 is written as 1; every other type id
     * passes through unchanged.
     */
    private static int typeCodeOf(MetricsNode node)
    {
        int typeCode = node.getTypeId();
        if (typeCode == TYPE_PLAIN)
            typeCode = TYPE_METHOD;
        return typeCode;
    }

    /**
     * Opens the output file and writes the event codes and every probe's records, using an
     * accumulator that accepts all ids. Returns 2 + 5 * n slots for n non-empty records: slots 0
     * and 1 hold accumulator data, and record i fills slots 2+5i to 6+5i. Example: with two
     * records the array has 12 slots and the second record uses slots 7 to 11. An error closes the
     * output and returns null or a partly filled array.
     */
    static java.lang.Object[] startOutput(byte[] path, Notifications.Probe[] notificationProbes, long startQuota, boolean startStop)
    {
        Object[] result = null;
        try
        {
            outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(JavaVersion.toPath(path))));
            recordStore = new RecordStore();
            DataAccumulator tracker = new DataAccumulator(ALL_IDS);
            List<EventRecorder.RecordInfo> recordResults = collectRecords(outputStream, tracker, recordStore, notificationProbes, startQuota, startStop);

            // fill result array
            result = new Object[2 + 5 * recordResults.size()];
            fillRecordResult(result, tracker);
            for (int i = 0; i < recordResults.size(); i++)
            {
                EventRecorder.RecordInfo r = recordResults.get(i);
                result[2 + 5 * i] = r.name;
                result[3 + 5 * i] = r.data;
                result[4 + 5 * i] = r.extra;
                // The values in order are the primary quota count, the secondary count, capped as
                // 1 or 0 and complete as 1 or 0.
                result[5 + 5 * i] = new long[] { r.quota.count, r.secondaryQuota.count, r.capped ? 1 : 0, r.complete ? 1 : 0 };
                // The latch slot stays null when neither quota has a latch; otherwise either latch
                // in the pair may be null.
                if (r.quota.latch != null || r.secondaryQuota.latch != null)
                    result[6 + 5 * i] = new CountDownLatch[] { r.quota.latch, r.secondaryQuota.latch };
            }

            sitesById.values().iterator();
        }
        catch (Throwable ex)
        {
            handleError(ex);
        }
        return result;
    }

    /**
     * Prints the error and shuts down the output, ignoring close failures.
     */
    private static void handleError(Throwable ex)
    {
        ex.printStackTrace();
        try
        {
            outputStream.close();
        }
        catch (Throwable t)
        {
            // ignore
        }
        outputStream = null;
recordStore = null;
    }

    /**
     * Returns 0 when no probe has the given name.
     */
    static long getProbeIdFor(ProbeManager state, String activeProbeClassName, int typeId)
    {
        ProbeContext probeContext = state.findProbe(activeProbeClassName);
        if (probeContext != null)
            return probeContext.getCollector().getProbeId(typeId);
        return 0;
    }

    /**
     * Under the eventCodes lock, the first call after a reset only sets base times and wakes the
     * sampler. Later calls rebase when the counter has changed, then ask each enabled recorder
     * through checkEventCount about the current code count, and add a code when at least one
     * returns true. The code is the time since baseNanos in units of 10 ms, so 250,000,000 ns
     * gives 25.
     */
    public static void recordTiming(long counter)
    {
        IntList eventCodes = state.eventCodes;
        synchronized (eventCodes)
        {
            long sysTime = System.nanoTime();
            if (baseNanos == -1)
            {
                setBaseTimes(counter, sysTime);
                LockSupport.unpark(sampler);
            }
            else
            {
                if (counter != baseCounter)
                    setBaseTimes(counter, sysTime);
                boolean firstProbe = true;
                int size = eventCodes.size();

for (ProbeContext probeContext : getProbes().probes)
                {
                    // firstProbe stays true only if every enabled recorder returns false; a single
                    // true turns it false for the rest of the loop.
                    if (!probeContext.isForceDisabled())
                        firstProbe = !probeContext.getCollector().checkEventCount(size) && firstProbe;
                }
                if (!firstProbe)
                    eventCodes.addInt((int) ((sysTime - baseNanos) / 10000000));
            }
        }
    }

    /**
     * When the agent counter is ahead of the given counter, baseNanos is moved back by the
     * difference times 1000. Example: an agent counter of 5300 and a counter of 5000 give a diff
     * of 300, so baseNanos = sysTime - 300000. A zero or negative diff uses sysTime unchanged.
     */
    public static void setBaseTimes(long counter, long sysTime)
    {
        long diff = Agent.getCounter() - counter;
        if (diff > 0)
            baseNanos = sysTime - diff * 1000;
        else
            baseNanos = sysTime;
        baseCounter = counter;
    }

    private static final Object configMonitor = new Object();

    /**
     * True until the first configure call finishes, so only that call can compute open as true.
     */
    @GuardedBy("configMonitor")
    private static boolean configured = true;

    /**
     * Applies global caps and flags, then configures each probe named in a probes child with an
     * enabled state parsed from its attribute, where a missing or empty attribute means unchanged.
     * Names that resolve to no known probe are skipped. Known probes that are not named are
     * configured as enabled, with their stored settings and payload annotation off. Afterwards,
     * even after an error, recorders are prepared, and with sampling on the sampler gets the probe
     * list and is started once and woken.
     */
    public static void configure(ConfigNode config)
    {
        synchronized (configMonitor)
        {
            // open is true only during the first configuration, when a startup config exists and
            // the agent is not offline.
            boolean open = Agent.hasStartupConfig() && configured && !AgentMode.offline;
            try
            {
                int pCap = config.getInt("payloadCap", DEFAULT_PAYLOAD_CAP);
                CustomProbe.annotatePayloads = config.getBoolean("annotateCustomPayloads", FLAG_DEFAULT);

                ProbeEntry.setMaxLength(config.getInt("descriptorCap", 8192));
EventRecorder.setHotspotPayloadCap(config.getInt("hotspotPayloadCap", 16384));

                // The cap is read as an int and widened to long before it is passed on.
                EventRecorder.setProbeFileCap((long) config.getInt("probeFileMBCap", 1024));

                EventRecorder.setRetainStack(config.getBoolean("retainStackForHotspotConsolidation", false));
                setHotspotCap(pCap);

                // get the <probes> element
                ConfigNode probesElement = ConfigLookup.findChild(config, "probes");
                final Set<String> recognized = new HashSet<String>();

                if (probesElement != null)
                {
                    for (ConfigNode probeElement : (Vector<ConfigNode>) probesElement.getChildren())
                    {
                        // get the probe name
                        String probeName = probeElement.getAttribute("name");
                        if (probeName == null)
                            continue;

                        String resolvedName = NameAliases.resolveAlias(probeName);
                        ProbeContext probeContext = ProbeRegistry.getProbes().findProbe(resolvedName);
                        if (probeContext == null)
                            continue;

                        // Stored under its resolved name so the loop below can tell configured
                        // probes from the rest.
                        recognized.add(resolvedName);

                        String enabledAttr = probeElement.getAttribute("enabled");
                        ProbeState enablement = ProbeState.UNCHANGED;
                        if (enabledAttr != null && !enabledAttr.isEmpty())
                            enablement = Boolean.parseBoolean(enabledAttr) ? ProbeState.ENABLED
                                    : ProbeState.DISABLED;

                        ClassNames settings = ConfigSupport.getSettings(resolvedName);
                        if (settings != null)
                            settings.load(probeElement);
                        probeContext.configure(settings, enablement, open);

                        probeContext.getCollector().setAnnotatePayloads(probeElement.getBoolean("annotatePayloads",
                                false));
                    }
                }
                for (ProbeContext probeContext : getProbes().probes)
                {
                    if (!recognized.contains(probeContext.getName()))
                    {
                        probeContext.configure(ConfigSupport.getSettings(probeContext.getName()), ProbeState.ENABLED, open);
probeContext.getCollector().setAnnotatePayloads(false);
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
            finally
            {
                configured = false;

for (ProbeContext probeContext : getProbes().probes)
                {
                    EventRecorder rec = probeContext.getCollector();
                    if (rec.needsPreparation() || rec.hasReservedResources())
                        rec.prepare(probeContext.getName());
                }
                if (RecorderSupport.isSamplingEnabled())
                {
                    refreshSamplerProbes();
                    // isAlive prevents a second start, and a thread that fails to start is ignored
                    // here.
                    if (!sampler.isAlive())
                        try { sampler.start(); } catch (Throwable t) { }
                    LockSupport.unpark(sampler);
                }
            }
        }
    }

    /**
     * Passes the manager's current probe array to the sampler when sampling is enabled; the
     * sampler reads this field again on each wake-up.
     */
    public static void refreshSamplerProbes()
    {
        if (RecorderSupport.isSamplingEnabled())
            sampler.setProbes(getProbes().probes);
}

    /**
     * Unwraps one level of InvocationTargetException and reports the cause without rethrowing;
     * anything thrown while handling is printed.
     */
    public static void handleThrowable(Throwable t)
    {
        try
        {
            if (t instanceof InvocationTargetException)
            {
                if (t.getCause() != null)
                    t = t.getCause();
            }
            handleThrowable(t, FLAG_DEFAULT);
        }
        catch (Throwable t2)
        {
            t2.printStackTrace();
        }
    }

    /**
     * With reflective set, a ProbeException is replaced by its cause, which is rethrown to the
     * caller. Every other throwable is reported, and a failure of the report is swallowed.
     */
    public static void handleThrowable(Throwable t, boolean reflective) throws Throwable
    {
        if (reflective && t instanceof ProbeException)
            throw t.getCause();
        try
        {
            RecorderSupport.report(t);
        }
        catch (Throwable t2)
        {
        }
    }
    
    /**
     * Only usages marked site-deferred register their site id, with flags 0; the overload below
     * registers the type id with the caller's flags when the usage is type-deferred.
     */
    public static void registerDeferred(DeferredUsages.Usage usage)
    {
        if (usage.isSiteDeferred())
            AgentNatives.registerDeferredUsage0(TYPE_DEFAULT, usage.getSiteId());
}
    
    public static void registerDeferred(DeferredUsages.Usage usage, int flags)
    {
        if (usage.isTypeDeferred())
            AgentNatives.registerDeferredUsage0(flags, usage.getTypeId());
}
    
    public static void resetProbeStates()
    {
for (ProbeContext probeContext : state.probes)
            probeContext.resetState();
}

    /**
     * Daemon thread, so it never keeps the JVM alive. It wakes every 100 ms once base times are
     * known, every second before that, or earlier on unpark. With base times it sends each enabled
     * recorder a time estimate, plus a tick every ten seconds; without them it only ticks, passing
     * whether ten seconds have passed.
     */
    private static class ControlSampler extends Thread
    {
        private ProbeContext[] probes;

        private ControlSampler()
        {
            super("_jprofiler_control_sampler");
            setDaemon(true);
}

        public void setProbes(ProbeContext[] probes)
        {
            this.probes = probes;
}

        @Override
        public void run()
        {
            long lastCounter = System.nanoTime();
            for (;;)
            {
                // 1000000 * 100 ns is 100 ms when baseNanos is set; otherwise the wait is 1000 ms.
                LockSupport.parkNanos(1000000 * (baseNanos != -1 ? 100 : 1000));
                // The fields are read once into locals, so each pass works with one consistent set
                // of values.
                long baseNanos = ProbeRegistry.baseNanos;
                long baseCounter = ProbeRegistry.baseCounter;
                ProbeContext[] probes = this.probes;
final long sysTime = System.nanoTime();
// True once at least ten whole seconds have passed since the last mark; for example, 10.5 s gives
// 10 after integer division, so it fires and resets the mark.
boolean snapshot = (sysTime - lastCounter) / 1000000000 >= 10;
                if (snapshot)
                    lastCounter = sysTime;
                if (baseNanos > -1 && baseCounter != -1)
                {
                    // Milliseconds since baseNanos plus baseCounter divided by 1000; for example,
                    // 2,000,000,000 ns elapsed and a baseCounter of 5,000,000 give 2000 + 5000 =
                    // 7000.
                    long estimator = (sysTime - baseNanos) / 1000000 + baseCounter / 1000;

for (ProbeContext probeContext : probes)
                    {
                        if (!probeContext.isForceDisabled())
                        {
                            EventRecorder rec = probeContext.getCollector();
                            rec.updateTime(estimator);
                            if (snapshot)
                                rec.tick(true);
                        }
                    }
                }
                else
                {
for (ProbeContext probeContext : probes)
                        if (!probeContext.isForceDisabled())
                            probeContext.getCollector().tick(snapshot);
}
            }
        }
    }

    /**
     * Reads boolean-prefixed pairs of id and name until a false flag appears.
     */
    public static void readProbeNames(DataInput in, NameCallback callback) throws IOException
    {
        while (in.readBoolean())
            callback.add(in.readInt(), in.readUTF());
    }

    /**
     * When profiling is active, calling load first ensures AgentNatives is initialized, which
     * registers its natives in the static block, and then an id is requested with a cap of 3;
     * otherwise returns 0.
     */
    static long getActiveSiteId(int typeId, String interceptionType)
    {
        if (Profiling.isActive())
        {
            AgentNatives.load();
            return getIdForSite(typeId, interceptionType, 3);
        }
        return 0;
    }

    /**
     * An IO failure is printed and returns null.
     */
    static byte[] readProbeData(String name)
    {
        try
        {
            return ProbeData.read(name);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Native entry points of the agent. The static block registers them the first time the class
     * is initialized and prints any failure instead of throwing.
     */
    public static class AgentNatives
    {
        static
        {
            try
            {
                NativeAgentMethods.register(AgentNatives.class, 25);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        /**
         * The body is empty; calling it triggers the class's static initialization.
         */
        public static void load()
        {
        }

        public static native int getCallSiteId(long encodedRef, boolean instanceMethod, boolean applyToSubclasses, boolean constructor, boolean interFilter, boolean ignoreCase);

        public static native void fillPayloadInfo0(long[] fidInfos, int typeId, boolean virtual, long encodedFid, boolean clear, boolean payload);

        public static native void fillPayloadInfoSpecial(long[] fidInfos, long encodedRef, boolean virtual, int typeId);

        public static native int getAsyncSite0(long[] fidInfos, boolean virtual, int numInfos, long encodedFidRef0);

        public static native long getDeferredAsyncSite0(long[] fidInfos, boolean virtual, int numInfos, long encodedFidRef0);

        public static native void enterInterceptionMethod0(long manager, int callSiteId, long encodedFid, boolean clearTLOffset, boolean virtualCall);

        public static native void exitInterceptionMethod0(long manager, long encodedMethodRef);

        public static native void exitInterceptionMethod1(long manager, long encodedMethodRef, boolean forced);

        public static native void enterPayloadInterceptionMethod0(long manager, int callSiteId, long encodedFid, long[] payloadInfo);

        public static native void exitPayloadInterceptionMethod0(long manager, long encodedFid0, long[] payloadInfo);

        /**
         * Source of the ids that getIdWithType caches.
         */
        static native long createInterceptionMethodId(int callSiteId, String interceptionType, int methodTypeId, int maxTryCount);

        public static native int addComplexityInterception(String className, String methodName, String descriptor);

        public static native void recordTrackingSuspendedTime(long suspendNanos, short eventCode, long startNanos, long endNanos);

        public static native Class findLoadedClass(ClassLoader loader, String className);

        static native void registerDeferredUsage0(int callFlags, int deferredId);

        public static native void setVirtualThreadStartMethod0(long fid0, long fid);
    }

}
