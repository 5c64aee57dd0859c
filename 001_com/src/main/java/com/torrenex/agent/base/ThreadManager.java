/*
 * Java-side state of a profiled thread, wrapping the native handle that every AgentNatives call
 * receives. currentManager and currentVirtualManager find the calling thread's manager through
 * native lookups and cache it in one shared thread local. When no native handle exists, they
 * return an empty manager with handle 0 and leave the cache unset, so the lookup is tried again on
 * the next call. Platform managers own a lazily created payload buffer, a collector and
 * per-recorder event buffers. Virtual managers forward these to the carrier set by linkParent.
 * Instrumented code enters an interception, gets a site handle back and passes that handle to the
 * matching exit call.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.MetricSnapshot;
import com.torrenex.agent.base.descriptors.ProbeVersion;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.RecordBuffer;
import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.ProbeRegistry.AgentNatives;
import com.torrenex.agent.base.probe2.TraceNode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class ThreadManager implements ThreadHandle {
	/**
	 * writeTiming writes this as the tree id when no native site data is filled in.
	 */
	public static final int NO_SITE_MARKER = Integer.MAX_VALUE - 100;
	private static final long NO_NATIVE_ID = -1L;
	/**
	 * The initializer yields null, so get returns null until a manager is stored. Both lookup
	 * methods read and write this same slot, so whichever kind of manager is cached first is
	 * returned by either.
	 */
	private static ThreadLocal<ThreadManager> CURRENT_MANAGER = PlatformSupport.getPlatformHelper().createThreadLocal(new RuntimeSupport.Initializer<ThreadManager>() {
		public ThreadManager createValue() {
			return null;
		}

		@Override
		public ThreadManager initialValue() {
			return createValue();
		}
	});
	/**
	 * Bit 32 of the value returned by getDeferredAsyncSite0; when it is set, the deferred node is
	 * built as TraceNode.Flagged.
	 */
	private static final long HDT = 0x100000000L;
	public final long nativeHandle;
	/**
	 * Cleared by takePendingFlag, which enterInterception and enterPayloadInterception call for
	 * interception types 3 to 11.
	 */
	public short pendingFlag;

	private ThreadManager(long nativeId) {
		nativeHandle = nativeId;
	}

	public static ThreadManager createManager(boolean virtual, long nativeHandle, long ijthread) {
		if (virtual) {
			return new VirtualThreadManager(nativeHandle);
		} else {
			return new PlatformThreadManager(nativeHandle, ijthread);
		}
	}

	public static ThreadManager currentManager() {
		ThreadManager result = CURRENT_MANAGER.get();
		if (result == null) {
			result = getCurrentJProfilerThreadManager(Thread.currentThread());
			if (result != null) {
				CURRENT_MANAGER.set(result);
			} else {
				result = PlatformThreadManager.EMPTY_PLATFORM;
			}
		}
		return result;
	}

	public static ThreadManager currentVirtualManager(boolean createAsIfCreated) {
		ThreadManager result = CURRENT_MANAGER.get();
		if (result == null) {
			Thread thread = Thread.currentThread();
			long cthreadId = ThreadIds.getThreadId(thread);
			long nativeHandle = getCurrentJProfilerVirtualThreadManager(thread, cthreadId, createAsIfCreated);
			// A native handle of 0 means there is no manager; a nonzero handle is wrapped in a new
			// VirtualThreadManager and cached.
			if (nativeHandle != 0) {
				result = createManager(true, nativeHandle, cthreadId);
				CURRENT_MANAGER.set(result);
			} else {
				result = VirtualThreadManager.EMPTY_VIRTUAL;
			}
		}
		return result;
	}

	private static native ThreadManager getCurrentJProfilerThreadManager(Thread thread);

	private static native long getCurrentJProfilerVirtualThreadManager(Thread thread, long carrierId, boolean createAsIfCreated);

	public abstract void linkParent(ThreadManager carrier);

	public abstract void recordSite(EventRecorder callSite, BaseProbeEvent data, int interceptionType);

	protected abstract AbbrevCodec createCollector();

	protected abstract long getThreadId();

	protected abstract long[] getPayloadBuffer();

	@Nullable
	public AbbrevCodec createCallSite(String className, String routineName, boolean isRootCallSite) {
		// Asks native code for a call-site id on this thread; 0 means none and yields null. On a
		// platform manager the collector is the cached one, so each call re-targets and returns
		// the same object.
		int callSiteId = AgentNatives.getCallSiteId(nativeHandle, true, true, false, false, false);
		if (callSiteId != 0) {
			AbbrevCodec collector = createCollector();
			collector.setSite(callSiteId, 0);
			return collector;
		} else {
			return null;
		}
	}

	public void flush() {
	}

	public void writeSite(MetricsNode bos) {
		writeSiteFlag(bos, false);
	}

	public void writeSiteFlag(MetricsNode bos, boolean includeFlags) {
		long[] payloadBuffer = getPayloadBuffer();
		// Native code fills the reused buffer, and the node then copies the values out. The copy
		// must happen before any other call fills the buffer again.
		AgentNatives.fillPayloadInfo0(payloadBuffer, 0, false, nativeHandle, includeFlags, false);
		bos.loadFields(payloadBuffer);
	}

	public void writeSiteIndexed(MetricsNode bos, int siteIndex) {
		long[] payloadBuffer = getPayloadBuffer();
		AgentNatives.fillPayloadInfo0(payloadBuffer, siteIndex, true, nativeHandle, false, false);
		bos.loadFields(payloadBuffer);
	}

	public void writeTiming(MetricsNode bos) {
		// Builds the node without native data: the no-site marker, the thread id from getThreadId
		// (-1 for virtual managers), the agent counter, and the current time as block time.
		bos.setTreeId(NO_SITE_MARKER);
		bos.setTimestamp(getThreadId());
		bos.setStartTime(Agent.getCounter());
		bos.removeSelfTime();
		bos.setBlockTime(System.nanoTime());
	}

	public void writeTimingIndexed(MetricsNode bos, int siteIndex) {
		long[] payloadBuffer = getPayloadBuffer();
		AgentNatives.fillPayloadInfo0(payloadBuffer, siteIndex, true, nativeHandle, false, true);
		bos.loadFields(payloadBuffer);
		bos.removeSelfTime();
		bos.setBlockTime(System.nanoTime());
	}

	public void writeDeferredSite(TraceNode site, MetricsNode bos, int siteIndex) {
		// A recorded deferred site with a nonzero id is replayed into the node; otherwise the
		// indexed payload for siteIndex is fetched fresh from native code.
		if (site != null && site.getSiteId() != 0) {
			bos.loadFromRecord(site);
			bos.removeSelfTime();
			bos.setBlockTime(System.nanoTime());
		} else {
			writeTimingIndexed(bos, siteIndex);
		}
	}

	@Nullable
	public TraceNode getDeferredTraceNode(boolean includeFlags, boolean includePayload, int siteIndex) {
		long[] payloadBuffer = getPayloadBuffer();
		if (includePayload) {
			long deferredSite = AgentNatives.getDeferredAsyncSite0(payloadBuffer, includeFlags, siteIndex, nativeHandle);
			// The cast keeps the low 32 bits as the site id; the HDT bit selects
			// TraceNode.Flagged.
			int siteId = (int) deferredSite;
			// A node is made when either the site id or payloadBuffer[1] is nonzero, and it takes
			// buffer slots 0, 1 and 6. Example: a deferredSite of 0x100000005 gives site id 5 and
			// a Flagged node.
			long payloadLo = payloadBuffer[1];
			if (siteId != 0 || payloadLo != 0) {
				if ((deferredSite & ThreadManager.HDT) != 0) {
					return new TraceNode.Flagged(siteId, (int) payloadBuffer[0], payloadLo, payloadBuffer[6]);
				} else {
					return new TraceNode(siteId, (int) payloadBuffer[0], payloadLo, payloadBuffer[6]);
				}
			}
		} else {
			// Without payload no buffer is passed, and the node carries only the site id, with
			// zeros in every other slot.
			long deferredSite = AgentNatives.getDeferredAsyncSite0(null, includeFlags, 0, nativeHandle);
			int siteId = (int) deferredSite;
			if (siteId != 0) {
				if ((deferredSite & ThreadManager.HDT) != 0) {
					return new TraceNode.Flagged(siteId, 0, 0L, 0L);
				} else {
					return new TraceNode(siteId, 0, 0L, 0L);
				}
			}
		}
		return null;
	}

	@Nullable
	public TraceNode getTraceNode(boolean includeFlags, boolean includePayload, int siteIndex) {
		if (includePayload) {
			long[] payloadBuffer = getPayloadBuffer();
			// Like getDeferredTraceNode, but the native call returns the id as an int, so no
			// flagged variant is produced.
			int siteId = AgentNatives.getAsyncSite0(payloadBuffer, includeFlags, siteIndex, nativeHandle);
			long payloadLo = payloadBuffer[1];
			if (siteId != 0 || payloadLo != 0) {
				return new TraceNode(siteId, (int) payloadBuffer[0], payloadLo, payloadBuffer[6]);
			}
		} else {
			int siteId = AgentNatives.getAsyncSite0(null, includeFlags, 0, nativeHandle);
			if (siteId != 0) {
				return new TraceNode(siteId, 0, 0L, 0L);
			}
		}
		return null;
	}

	public static void startTiming(MetricsNode bos) {
		bos.setBlockTime(System.nanoTime());
	}

	public static void stopTiming(MetricsNode bos) {
		// Takes the nanoseconds elapsed since startTiming, converts them to microseconds and adds
		// them to the wait time. Example: a block time 2,500,000 ns in the past adds 2500. The
		// block, run and net times are then zeroed.
		long delta = (System.nanoTime() - bos.getBlockTime()) / 1000L;
		bos.setWaitTime(bos.getWaitTime() + delta);
		bos.setBlockTime(0L);
		bos.setRunTime(0L);
		bos.setNetTime(0L);
	}

	public long enterNamedSite(String className, int id, boolean protocolMarker) {
		long siteHandle = ProbeRegistry.getIdWithCap(className, id);
		// id serves both as the lookup key with the class name and as the interception type, and
		// normalCall is fixed to true.
		enterInterception(siteHandle, id, true, protocolMarker);
		return siteHandle;
	}

	public long enterNamedSiteFlags(String className, int id, boolean protocolMarker, boolean isRead) {
		long siteHandle = ProbeRegistry.getIdWithCap(className, id);
		// Here isRead becomes the normalCall argument and protocolMarker the asyncRequest
		// argument.
		enterInterception(siteHandle, id, isRead, protocolMarker);
		return siteHandle;
	}

	public long enterIdSite(int classToken, String routineName, int id, boolean protocolMarker) {
		long siteHandle = ProbeRegistry.getIdForSite(classToken, routineName, id);
		enterInterception(siteHandle, id, true, protocolMarker);
		return siteHandle;
	}

	private static boolean isInstrumentedLevel(int interceptionType) {
		// The range is inclusive: 3 and 11 qualify, 2 and 12 do not.
		return interceptionType >= 3 && interceptionType <= 11;
	}

	public void enterInterception(long siteHandle, int interceptionType, boolean normalCall, boolean asyncRequest) {
		// A 0 handle means the site was not resolved and nothing is sent; the exit methods instead
		// skip only Long.MAX_VALUE.
		if (siteHandle != 0) {
			if (isInstrumentedLevel(interceptionType)) {
				// The taken value is discarded; the call only clears any pending flag before
				// entering.
				takePendingFlag();
			}
			AgentNatives.enterInterceptionMethod0(siteHandle, interceptionType, nativeHandle, normalCall, asyncRequest);
		}
	}

	public void enterPayloadInterception(long siteHandle, int interceptionType, MetricsNode bos) {
		if (siteHandle != 0) {
			if (isInstrumentedLevel(interceptionType)) {
				takePendingFlag();
			}
			long[] payloadBuffer = getPayloadBuffer();
			AgentNatives.enterPayloadInterceptionMethod0(siteHandle, interceptionType, nativeHandle, payloadBuffer);
			// Native code writes the entry payload into the buffer, and it is loaded into the node
			// before anything else can reuse the buffer.
			bos.loadFields(payloadBuffer);
		}
	}

	public long enterInterceptionType(ProbeVersion type, int interceptionType, boolean flags) {
		return enterNamedSite(type.toCompactString(), interceptionType, flags);
	}

	public long enterInterceptionTypeFlags(ProbeVersion type, int interceptionType, boolean flags, boolean isRead) {
		long siteHandle = ProbeRegistry.getIdWithCap(type.toCompactString(), interceptionType);
		enterInterception(siteHandle, interceptionType, isRead, flags);
		return siteHandle;
	}

	public void exitPayloadInterception(long siteHandle, MetricsNode bos) {
		if (siteHandle != Long.MAX_VALUE) {
			long[] payloadBuffer = getPayloadBuffer();
			AgentNatives.exitPayloadInterceptionMethod0(siteHandle, nativeHandle, payloadBuffer);
			// Applies the exit payload as a delta onto the node's values.
			bos.applyDeltaNoTree(payloadBuffer);
		}
	}

	public boolean exitInterception(long siteHandle, Object result) {
		if (siteHandle != Long.MAX_VALUE) {
			AgentNatives.exitInterceptionMethod0(siteHandle, nativeHandle);
		}
		// The return value depends only on result, not on whether the native exit ran.
		return result != null;
	}

	public boolean exitInterceptionFlag(long siteHandle, Object result, boolean valueType) {
		if (siteHandle != Long.MAX_VALUE) {
			AgentNatives.exitInterceptionMethod1(siteHandle, nativeHandle, valueType);
		}
		return result != null;
	}

	public short takePendingFlag() {
		short result = pendingFlag;
		pendingFlag = 0;
		return result;
	}

	public static final class PlatformThreadManager extends ThreadManager {
		/**
		 * Handle 0 and carrier id 0; currentManager returns it when no native manager exists.
		 */
		private static final PlatformThreadManager EMPTY_PLATFORM = new PlatformThreadManager(0, 0);
		private final long carrierId;
		/**
		 * Seven longs, created on first use and reused for every payload call on this manager.
		 */
		private long[] payloadBuffer;
		private AbbrevCodec callSiteCollector;
		/**
		 * Per-recorder event buffers, created lazily by recordSite; every access holds this
		 * manager's lock.
		 */
		private Map<EventRecorder, RecordBuffer> interceptionMap;

		public PlatformThreadManager(long nativeHandle, long carrierId) {
			super(nativeHandle);
			this.carrierId = carrierId;
		}

		public long getCarrierId() {
			return carrierId;
		}

		@Override
		protected long getThreadId() {
			return carrierId;
		}

		@Override
		protected AbbrevCodec createCollector() {
			AbbrevCodec result = callSiteCollector;
			if (result == null) {
				result = new AbbrevCodec();
				callSiteCollector = result;
			}
			return result;
		}

		@Override
		protected long[] getPayloadBuffer() {
			if (payloadBuffer == null) {
				payloadBuffer = new long[7];
			}
			return payloadBuffer;
		}

		@Override
		public void linkParent(ThreadManager carrier) {
		}

		public RecordBuffer takeSiteData(EventRecorder callSite) {
			synchronized (this) {
				RecordBuffer result = null;
				if (interceptionMap != null && !interceptionMap.isEmpty()) {
					// Removes the buffer, so the caller takes it over; null when nothing was
					// recorded for the recorder.
					result = interceptionMap.remove(callSite);
				}
				return result;
			}
		}

		public RecordBuffer discardSiteData(EventRecorder site) {
			synchronized (this) {
				return interceptionMap != null ? interceptionMap.remove(site) : null;
			}
		}

		public long writeSiteData(EventRecorder callSite, MetricSnapshot session, DataOutputStream dos,
				EventRecorder.RecordListener writer)
				throws IOException {
			synchronized (this) {
				if (interceptionMap != null) {
					RecordBuffer counter = interceptionMap.get(callSite);
					if (counter != null) {
						// Writes without removing, so the buffer keeps its data; returns 1 if a
						// buffer was written and 0 otherwise.
						counter.writeTo(session, writer, dos);
						return 1;
					}
				}
				return 0;
			}
		}

		public void clearSites() {
			synchronized (this) {
				if (interceptionMap != null) {
					interceptionMap.clear();
				}
			}
		}

		@Override
		public void recordSite(EventRecorder site, BaseProbeEvent data, int type) {
			synchronized (this) {
				if (interceptionMap == null) {
					interceptionMap = new HashMap<EventRecorder, RecordBuffer>();
				}
				RecordBuffer counter = interceptionMap.get(site);
				if (counter == null) {
					// One buffer per recorder, kept across calls.
					counter = RecordBuffer.forRecorder(site);
					interceptionMap.put(site, counter);
				}
				counter.add(data);
			}
		}
	}

	public static final class VirtualThreadManager extends ThreadManager {
		private static final VirtualThreadManager EMPTY_VIRTUAL = new VirtualThreadManager(0L);

		private ThreadManager delegate;

		public VirtualThreadManager(long vthreadNativeHandle) {
			super(vthreadNativeHandle);
		}

		@Override
		protected long getThreadId() {
			// Virtual managers report -1 as their thread id; the carrier's id is available through
			// getDelegateId.
			return -1;
		}

		@Override
		protected long[] getPayloadBuffer() {
			ThreadManager delegate = this.delegate;
			if (delegate != null) {
				return delegate.getPayloadBuffer();
			} else {
				// Without a carrier, each call gets a fresh array, so payload data is not kept
				// between calls.
				return new long[7];
			}
		}

		public long getDelegateId() {
			ThreadManager delegate = this.delegate;
			if (delegate != null) {
				return delegate.getThreadId();
			} else {
				// -1 when no carrier has been linked.
				return NO_NATIVE_ID;
			}
		}

		@Override
		protected AbbrevCodec createCollector() {
			ThreadManager delegate = this.delegate;
			if (delegate != null) {
				return delegate.createCollector();
			} else {
				// A fresh collector per call while no carrier is linked.
				return new AbbrevCodec();
			}
		}

		@Override
		public void linkParent(ThreadManager carrier) {
			delegate = carrier;
		}

		@Override
		public void recordSite(EventRecorder callSite, BaseProbeEvent data, int interceptionType) {
			ThreadManager delegate = this.delegate;
			// Data recorded before a carrier is linked is dropped.
			if (delegate != null) {
				delegate.recordSite(callSite, data, interceptionType);
			}
		}
	}
}
