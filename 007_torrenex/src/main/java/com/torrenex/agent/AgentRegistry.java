package com.torrenex.agent;

import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.agent.sampling.ThreadTracker;
import com.torrenex.agent.tree.CallTree;
import com.torrenex.agent.tree.NodeInfo;
import com.torrenex.agent.tree.TreeConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agent's transaction recording: the thread tracker of each thread, the registered transaction
 * identities, and the log statistics. A flush collects the transactions that all threads recorded since
 * the previous one into one tree, and the page load times into the end-user data.
 */
public class AgentRegistry {

	private static final AgentRegistry instance = new AgentRegistry();

	/** The trackers of threads that have ended stay until a flush has taken what they recorded. */
	private final Map<Thread, ThreadTracker> trackers = new HashMap<Thread, ThreadTracker>();
	private final Map<NodeInfo, NodeInfo> infos = new ConcurrentHashMap<NodeInfo, NodeInfo>();
	private final Map<NodeInfo, Integer> infoIds = new ConcurrentHashMap<NodeInfo, Integer>();
	private final LogStatistics logStatistics = new LogStatistics();
	private final Map<String, EndUserTransaction> endUserTransactions = new HashMap<String, EndUserTransaction>();

	public static AgentRegistry getInstance() {
		return instance;
	}

	/**
	 * The tracker of the current thread, made on first use.
	 */
	public synchronized ThreadTracker getThreadTracker() {
		Thread thread = Thread.currentThread();
		ThreadTracker tracker = trackers.get(thread);
		if (tracker == null) {
			tracker = new ThreadTracker(thread);
			trackers.put(thread, tracker);
		}
		return tracker;
	}

	/**
	 * The tracker of a thread, null if the thread recorded nothing.
	 */
	public synchronized ThreadTracker findThreadTracker(Thread thread) {
		return trackers.get(thread);
	}

	private synchronized List<ThreadTracker> getTrackers() {
		return new ArrayList<ThreadTracker>(trackers.values());
	}

	/**
	 * The registered identity equal to the scratch one, registered now if new.
	 */
	public NodeInfo register(NodeInfo scratch) {
		NodeInfo info = infos.get(scratch);
		if (info == null) {
			NodeInfo copy = new NodeInfo(scratch);
			info = infos.putIfAbsent(copy, copy);
			if (info == null) {
				info = copy;
				infoIds.put(copy, infoIds.size() + 1);
			}
		}
		return info;
	}

	/**
	 * The reference that a call into another VM carries: the id of the calling transaction, 0 outside one.
	 */
	public ProbeControl.TimedReference createReference(CallTree current, CallTree keyFactory) {
		Integer id = current.getInfo() == null ? null : infoIds.get(current.getInfo());
		return new ProbeControl.TimedReference(id == null ? 0 : id);
	}

	public LogStatistics getLogStatistics() {
		return logStatistics;
	}

	/**
	 * The per-slot statistics that the probes' transaction samples added up on all threads since the
	 * previous call.
	 */
	public long[] getCurrentValues() {
		long[] values = new long[ThreadTracker.SLOT_COUNT];
		for (ThreadTracker tracker : getTrackers()) {
			tracker.drainPendingTimes(values);
		}
		return values;
	}

	/**
	 * The transactions that all threads, those that have ended among them, recorded since the previous flush,
	 * in one tree; running ones stay with their threads.
	 */
	public CallTree flush() {
		CallTree interval = new CallTree();
		TreeConsumer consumer = new TreeConsumer(interval);
		synchronized (endUserTransactions) {
			for (ThreadTracker tracker : getTrackers()) {
				Thread thread = tracker.getThread();
				boolean ended = !thread.isAlive();
				tracker.flushAccumulators(consumer, endUserTransactions, null);
				if (ended) {
					synchronized (this) {
						trackers.remove(thread);
					}
				}
			}
		}
		return interval;
	}

	/**
	 * The name of the page that the current thread's web transaction serves, which end-user monitoring puts into
	 * the page as its id; given once for a transaction, null outside one.
	 */
	public String getRequestId() {
		return getThreadTracker().takeEndUserName();
	}

	/**
	 * Records the load time in milliseconds that a browser reported for the page with the id; a flush adds it to
	 * the end-user data.
	 */
	public void recordLoadTime(String id, long time) {
		if (id != null) {
			getThreadTracker().addAccumulatorValue(id, time);
		}
	}

	/**
	 * The page load times that the flushes collected, by page.
	 */
	public Map<String, EndUserTransaction> getEndUserTransactions() {
		synchronized (endUserTransactions) {
			return new HashMap<String, EndUserTransaction>(endUserTransactions);
		}
	}

	/**
	 * Ends the recording of all threads, when the full profiler takes over.
	 */
	public synchronized void detach() {
		trackers.clear();
	}

	/**
	 * The warnings and errors that the monitored program logged; a transaction running on the thread may
	 * count them as its error.
	 */
	public static class LogStatistics {
		private final AtomicLong warnings = new AtomicLong();
		private final AtomicLong errors = new AtomicLong();

		public void incrementWarnings() {
			warnings.incrementAndGet();
			AgentRegistry.getInstance().getThreadTracker().checkLoggedWarnings();
		}

		public void incrementErrors() {
			errors.incrementAndGet();
			AgentRegistry.getInstance().getThreadTracker().checkLoggedErrors();
		}

		public long getWarnings() {
			return warnings.get();
		}

		public long getErrors() {
			return errors.get();
		}
	}
}
