package com.torrenex.agent.calltree;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.result.SampleResultEntry;
import com.torrenex.agent.sampling.StackEntry;
import com.torrenex.agent.sampling.ThreadTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Collects what the overdue transactions of all threads recorded: while one runs, its thread is registered
 * here; when it ends, its record becomes a sampled transaction of the next transfer.
 */
public class EventDispatcher {

	/**
	 * The packages that the native sampling leaves out of call trees: the agent's own.
	 */
	public static String[] excludedPackages = new String[] {"com.torrenex.agent."};

	private static final EventDispatcher instance = new EventDispatcher();

	private final Set<ThreadTracker> trackers = Collections.newSetFromMap(new WeakHashMap<ThreadTracker, Boolean>());
	private final List<SampleResultEntry> samples = new ArrayList<SampleResultEntry>();

	public static EventDispatcher getInstance() {
		return instance;
	}

	public synchronized void register(ThreadTracker tracker) {
		trackers.add(tracker);
	}

	/**
	 * Whether any thread has an overdue transaction.
	 */
	public synchronized boolean isActive() {
		return !trackers.isEmpty();
	}

	/**
	 * How many VMs deep a call from a sampled transaction is sampled: the VM it calls.
	 */
	public int getDepth() {
		return 1;
	}

	/**
	 * An overdue transaction ended (or was cut off at now) with the event type; others still running on
	 * the thread keep it registered.
	 */
	public synchronized void dispatch(ThreadTracker tracker, PolicyEventType eventType, StackEntry entry, long now, boolean otherOverdue) {
		OverdueRecord record = entry.getOverdueRecord();
		samples.add(new SampleResultEntry(entry.getTree().getName(), 0, eventType, record.getStartTime(), record.getCallTree(),
				record.getPayloads()));
		if (!otherOverdue) {
			trackers.remove(tracker);
		}
	}

	/**
	 * Has the running overdue transactions flush what they recorded, before the samples are sent.
	 */
	public void flush() {
		List<ThreadTracker> running;
		synchronized (this) {
			running = new ArrayList<ThreadTracker>(trackers);
		}
		for (ThreadTracker tracker : running) {
			tracker.flush();
		}
	}

	/**
	 * The sampled transactions dispatched since the previous call.
	 */
	public synchronized List<SampleResultEntry> takeSamples() {
		List<SampleResultEntry> taken = new ArrayList<SampleResultEntry>(samples);
		samples.clear();
		return taken;
	}
}
