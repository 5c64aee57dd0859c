package com.torrenex.agent.sampling;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.calltree.EventDispatcher;
import com.torrenex.agent.calltree.OverdueRecord;
import com.torrenex.agent.callee.DevOpsHandler;
import com.torrenex.agent.callee.JvmtiCallee;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.InstrumentationHook;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.engine.entry.SampledEvent;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.telemetry.model.ReferenceId;
import com.torrenex.agent.base.interceptor.RequestSpec;
import com.torrenex.agent.core.util.collections.SynchronizedMap;
import com.torrenex.agent.core.util.logging.LogCategory2;
import com.torrenex.agent.log.Log;
import com.torrenex.agent.payload.EventPayload;
import com.torrenex.agent.payload.PayloadLookup;
import com.torrenex.agent.policy.PolicyHandler;
import com.torrenex.agent.profiler.JvmtiRecorder;
import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.agent.tree.CallTree;
import com.torrenex.agent.tree.NodeInfo;
import com.torrenex.agent.tree.TreeConsumer;
import com.torrenex.agent.tree.TreeVisitorFactory;
import com.torrenex.agent.tree.policy.PolicyType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

/**
 * Tracks the nested transactions open on one thread as a stack of StackEntry frames, plus the call
 * trees and payloads recorded for them. Mutable state is read and written under lock, except where
 * a method says otherwise.
 */
public class ThreadTracker implements InstrumentationHook, JvmtiCallee.JvmtiThreadManager
{
	public interface SampleCallback
	{
		void onSample(long[] delta,BaseEntry entry);
	}

	public static final int SLOT_FIRST = 0;
	public static final int SLOT_SECOND = 1;
	public static final int SLOT_THIRD = 2;
	public static final int SLOT_FOURTH = 3;
	public static final int SLOT_FIFTH = 4;
	public static final int SLOT_SIXTH = 5;

	public static final int SLOT_COUNT = 6;

	/**
	 * Per-slot times filled by SampleCallback.onSample in recordEvent and emptied by
	 * drainPendingTimes, both under lock.
	 */
	private final long[] pendingTimes = new long[SLOT_COUNT];

	public static final int MAX_SAMPLED_TRANSACTIONS = 10;

	private final Object lock = new Object();

	private CallTree rootTree = new CallTree();
	private CallTree keyFactory = new CallTree();
	private NodeInfo baseInfo = new NodeInfo();
	private EventPayload payloadCollector = new EventPayload();
	private PayloadLookup sampledPayloads = new PayloadLookup();
	private TreeVisitorFactory visitorFactory = new TreeVisitorFactory();

	private CallFrameStack stack = new CallFrameStack();

	private boolean samplingReady = false;
	private long[] samplingIds;

	private Map<Object, Object> attributes = new SynchronizedMap<Object, Object>();
	private IdentityHashMap<String, DevOpsHandler.DevOpsHook[]> devOpsHandlers = new IdentityHashMap<String,DevOpsHandler.DevOpsHook[]>();

	private WeakReference<Thread> threadRef;
	private Map<String,EndUserTransaction> accumulators = new HashMap<String, EndUserTransaction>();
	private CallTree overdueTree;
	private int overdueCount = 0;
	private NodeInfo endUserInfo;
	/** The hand-overs of the running transactions whose work has not been added to them yet. */
	private final List<Handover> handovers = new ArrayList<Handover>();
	/** The work handed over from other threads that runs on this one, the innermost last. */
	private final List<Handover> runs = new ArrayList<Handover>();

	@GuardedBy("threadLock") private final SamplingLock sync = SamplingLock.create();

	public ThreadTracker(Thread thread)
	{
		this.threadRef = new WeakReference<Thread>(thread);
	}

	public Map<Object, Object> getAttributes()
	{
		return attributes;
	}

	public IdentityHashMap<String,DevOpsHandler.DevOpsHook[]> getDevOpsHandlers() {
		return devOpsHandlers;
	}

	public Thread getThread()
	{
		return threadRef != null ? threadRef.get() : null;
	}

	/**
	 * Adds the time accumulated per slot to the passed-in array and resets the counters.
	 *
	 * @param times one entry per slot, caller-owned array
	 */
	public void drainPendingTimes(final long[] times)
	{
		synchronized(lock)
		{
			// Bounded by the caller's array: a longer array throws once i reaches SLOT_COUNT, and
			// a shorter one leaves the remaining slots undrained.
			for(int i=0;i<times.length;i++)
			{
				times[i] += pendingTimes[i];
				pendingTimes[i] = 0;
			}
		}
	}

	private long startTransactionInternal(String name, TransactionType type,ReferenceId refId,boolean sampled, PolicyDef policy, TransactionDef def, String group, int devOpsId)
	{
		try
		{
			synchronized(lock)
			{
				StackEntry parent = stack.peek();

				// A false result means the top entry counted this start as a reentry and raised
				// its entry count, so nothing is pushed. The matching stopTransaction only lowers
				// that count again.
				if(parent != null && !parent.isReentrant(name,def,group,devOpsId))
				{
					return Long.MAX_VALUE;
				}

				CallTree parentTree = rootTree;

				if(parent != null)
				{
					parentTree = parent.tree;
				}

				// baseInfo is scratch state updated in place, so it only serves as a lookup key.
				// Children are keyed with PARTIAL until stopTransaction decides the final tree
				// type.
				CallTree current = parentTree.getChild(keyFactory.keyFor(baseInfo.update(name,type.getId()),PolicyType.PARTIAL.getKey()));

				NodeInfo info;

				if(current != null)
				{
					info = current.getInfo();
				}
				else
				{
					NodeInfo temp = baseInfo;
					// On a miss, the NodeInfo returned by the registry, not the scratch object,
					// keys the new child.
					info = AgentRegistry.getInstance().register(temp);
					current = parentTree.createChild(keyFactory.keyFor(info,PolicyType.PARTIAL.getKey()));
				}

				long now = System.nanoTime();

				PolicyHandler policyHandler = null;
				boolean isEndUserTx = false;

				if(policy != null && policy.getPolicyHandler() != null)
				{
					policyHandler = policy.getPolicyHandler();
				}

				// Only the first end-user sampled transaction claims endUserInfo. It is released
				// when that entry ends (its splitTree flag) or by takeEndUserName.
				if(policyHandler != null && endUserInfo == null)
				{
					if(policyHandler.getPolicy().isEndUserSampling(info))
					{
						endUserInfo = info;
						isEndUserTx = true;
					}
				}

				// -1 means never overdue. A remote call with a non-zero reference id gets 0, so
				// its overdue record starts at once. A zero id keeps -1. Without a reference id
				// the policy's sampling distance applies.
				long overdueAfter = (long) -1;

				if(refId != null)
				{
					if(refId.getTime() != 0L)
					{
						overdueAfter = 0L;
					}
				}
				else if(policyHandler != null)
				{
					overdueAfter = policyHandler.getSamplingDistance(info);
				}

				if(Log.isEnabled(LogCategory2.SAMPLING, 10))
				{
					Log.log(LogCategory2.SAMPLING, 10, false, "sampling distance %s: %d\n", name, overdueAfter);
				}

				// refId != null becomes recordingSuppressed, so recordEvent ignores events while a
				// remote-call entry is on top.
				StackEntry entry = stack.push(now,overdueAfter,current, policyHandler,sampled, def, isEndUserTx, refId != null, group, devOpsId);

				if(overdueAfter == 0L)
				{
					entry.overdueRecord = new OverdueRecord(now,refId);
					overdueCount++;
					EventDispatcher.getInstance().register(this);
				}

				// The stack changed, so getSamplingTransactionIds returns null until
				// initSamplingState runs again.
				samplingReady = false;
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		return Long.MAX_VALUE;
	}

	public long startTransaction(String name,TransactionType type,boolean sampled, PolicyDef policy, TransactionDef def, String groupName, int devOpsId)
	{
		return startTransactionInternal(name,type,null,sampled,policy,def, groupName, devOpsId);
	}

	public long startTransactionDefault(String name,TransactionType type,boolean sampled, PolicyDef policy, TransactionDef def)
	{
		return startTransactionInternal(name,type,null,sampled,policy,def,null, 0);
	}

	/**
	 * The transactions of a thread know no call sites of remote calls.
	 */
	@Override
	public RequestSpec find(String className, String methodName, boolean create)
	{
		return null;
	}

	/**
	 * A call that starts no transaction of its own is counted as a reentry of the running one, whose end then
	 * only lowers that count again.
	 */
	public void joinTransaction()
	{
		synchronized(lock)
		{
			StackEntry entry = stack.peek();

			if(entry != null)
			{
				entry.entryCount++;
			}
		}
	}

	@Override
	public long idOfName(String name)
	{
		return 0L;
	}

	@Override
	public long idOfClass(ReferenceId refId)
	{
		return startTransactionInternal(refId.toShortString(), TransactionType.REMOTE, refId,false,null,null, null, 0);
	}

	@Override
	public boolean tagObject(long tag,Object thread)
	{
		return stopTransaction(thread);
	}

	public boolean stopTransaction(Object reply)
	{
		// Without a policy evaluation, any non-null reply counts as an error. With one, only an
		// ERROR event does.
		boolean threadError = reply != null;

		synchronized(lock)
		{
			long now = System.nanoTime();

			StackEntry current = stack.peek();

			if(current != null)
			{
				// Reentries only lower the entry count; the frame is popped and its time recorded
				// when the count reaches zero.
				if(current.releaseEntry())
				{
					stack.pop();
					CallTree tree = current.tree;
					long duration = now - current.startTime;
					tree.addTime(duration);
					tree.addCount(1L);

					if(current.splitTree)
					{
						endUserInfo = null;
					}

					String usedType = null;
					PolicyEventType eventType = null;
					boolean split = false;
					PolicyHandler policyHandler = current.getPolicyHandler();

					if(policyHandler != null && tree.getInfo() != null)
					{
						// An error derived from the reply takes precedence over one set by
						// checkLoggedWarnings or checkLoggedErrors.
						usedType = policyHandler.getPolicy().getUsedError(reply);

						if(usedType == null)
						{
							usedType = current.getUsedError();
						}

						eventType = policyHandler.evaluate(usedType,duration,tree.getInfo());

						split = policyHandler.getPolicy().isSplitTree();

						threadError = eventType == PolicyEventType.ERROR;
					}

					// The node is only split by outcome when the policy asks for split trees;
					// otherwise it is merged under the NORMAL type.
					takeHandovers(tree,applyTreePolicy(tree,usedType,split ? eventType : null));

					// An entry flagged overdue is always reported as OVERDUE, whatever the policy
					// evaluated.
					finishStackEntry(now,current.isOverdue() ? PolicyEventType.OVERDUE : eventType,current);

					samplingReady = false;
				}
			}
		}

		return threadError;
	}

	public void markOverdue(long now,StackEntry entry)
	{
		synchronized(lock)
		{
			finishStackEntry(now,PolicyEventType.OVERDUE,entry);
		}
	}

	private void finishStackEntry(long now,PolicyEventType eventType,StackEntry entry)
	{
		if(entry.overdueRecord != null)
		{
			// Dispatched before the record is cleared, so the dispatcher still sees it;
			// hasOtherOverdue excludes this entry.
			EventDispatcher.getInstance().dispatch(this,eventType == null ? PolicyEventType.NORMAL : eventType,entry,now,hasOtherOverdue(entry));
			entry.overdueRecord = null;
			entry.overdueAfter = -1;
			// Keeps the count from going negative if an entry is finished twice.
			if(overdueCount > 0)
			{
				overdueCount--;
			}
		}
	}

	private boolean hasOtherOverdue(StackEntry self)
	{
		for(int i=0;i<stack.size();i++)
		{
			StackEntry entry = stack.get(i);

			if(entry != self && entry.overdueRecord != null)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the node that holds the data of the finished transaction's node.
	 */
	private CallTree applyTreePolicy(CallTree tree, String errorName, PolicyEventType eventType)
	{
		if(tree.getPolicyTypeString() == PolicyType.PARTIAL.getKey())
		{
			String type = null;

			// No event means NORMAL. ERROR uses the error name itself as the tree type. Any other
			// event uses its own policy type.
			if(eventType == null)
			{
				type = PolicyType.NORMAL.getKey();
			}
			else if(eventType == PolicyEventType.ERROR)
			{
				type = errorName;
			}
			else
			{
				type = eventType.getTransactionTreePolicyType().getKey();
			}

			CallTree parent = tree.getParent();

			if(parent != null)
			{
				// Merges the PARTIAL node's data into a sibling under the same parent, keyed by
				// the final type.
				CallTree treeCopy = parent.getOrCreateChild(keyFactory.keyFor(tree.getInfo(),type));

				tree.visit(visitorFactory.create(treeCopy));
				return treeCopy;
			}
		}

		return tree;
	}

	/**
	 * A transaction has ended: what the work that it handed over has recorded so far is added to it, as a task that
	 * hands its result back before it ends (FutureTask) may still run, and what that work records later goes to the
	 * node that holds the transaction's data.
	 */
	private void takeHandovers(CallTree tree, CallTree into)
	{
		for(Iterator<Handover> it = handovers.iterator();it.hasNext();)
		{
			Handover handover = it.next();

			if(handover.target == tree)
			{
				it.remove();
				handover.target = into;
				ThreadTracker runner = handover.runner;

				// The runner's lock inside this one: a tracker waits for another's lock while it holds its own only
				// here, for work that began after its own transaction, so the waits close no circle; endHandover
				// lets the runner's lock go before it takes the owner's.
				if(runner != null)
				{
					synchronized(runner.lock)
					{
						handover.tree.visit(visitorFactory.create(into));
					}
				}
			}
		}
	}

	/**
	 * Marks this thread as ready for sampling.
	 */
	@Override
	public void initSamplingState()
	{
		synchronized(lock)
		{
			samplingReady = true;
		}
	}

	@Override
	public long[] getSamplingTransactionIds()
	{
		synchronized(lock)
		{
			if(!samplingReady || stack.size() <= 0)
			{
				return null;
			}

			if(samplingIds == null)
			{
				// Slot 0 holds the count and slots 1..MAX_SAMPLED_TRANSACTIONS the ids. For
				// example, three sampled entries give [3, a, b, c, ...]. The array is reused, so
				// slots past the count hold stale ids.
				samplingIds = new long[1 + MAX_SAMPLED_TRANSACTIONS];
			}

			int found = 0;

			// Walks from index 0, so if more than MAX_SAMPLED_TRANSACTIONS entries are sampled,
			// the entries beyond that are left out.
			for(int i=0;i<stack.size() && found < MAX_SAMPLED_TRANSACTIONS;i++)
			{
				StackEntry entry = stack.get(i);

				if(entry != null && entry.getTree() != null)
				{
					NodeInfo info = entry.getTree().getInfo();

					if(info != null && entry.isSampled())
					{
						long id = info.getMethodId();

						// resolve and cache the method id on first use
						if(id == 0)
						{
							id = JvmtiRecorder.getInterceptionMethodId(info.getType().getNativePrefix() + info.getName());
							info.setMethodId(id);
						}

						samplingIds[++found] = id;
					}
				}
			}

			if(found > 0)
			{
				samplingIds[0] = found;
				return samplingIds;
			}

			return null;
		}
	}

	public CallTree getCurrentTree()
	{
		// Not synchronized; openSession calls it while holding lock.
		StackEntry entry = stack.peek();
		return entry != null ? entry.tree : rootTree;
	}

	public void flushAccumulators(TreeConsumer consumer, Map<String,EndUserTransaction> processed,TreeConsumer overdueConsumer)
	{
		synchronized(lock)
		{
			if(processed != null)
			{
				for(Map.Entry<String,EndUserTransaction> merge : accumulators.entrySet())
				{
					try
					{
						EndUserTransaction tx = processed.get(merge.getKey());

						if(tx == null)
						{
							tx = new EndUserTransaction();
							processed.put(merge.getKey(),tx);
						}

						tx.merge(merge.getValue());
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
				}
			}

			// Cleared even when processed is null, in which case the accumulated values are
			// discarded.
			accumulators.clear();

			if(overdueTree != null && overdueConsumer != null)
			{
				overdueConsumer.start(overdueTree);
				overdueTree.visit(overdueConsumer);
			}

			// Dropped even without an overdue consumer, so the next interval starts empty.
			overdueTree = null;

			consumer.start(rootTree);
			rootTree.visit(consumer);

			// The new root is seeded via copyFrom from the tree of the entry at stack index 0
			// while a transaction is still open; the tree of work handed over from another
			// thread, which has no identity, goes to that thread's transaction instead.
			CallTree newTree = new CallTree();

			if(stack.size() > 0 && stack.get(0).tree.getInfo() != null)
			{
				newTree.copyFrom(stack.get(0).tree);
			}

			rootTree = newTree;

			sync.reset();
		}
	}

	public void recordEvent(BaseEntry entry,boolean addToTree,boolean propagate,String stackId,SampleCallback callback)
	{
		synchronized(lock)
		{
			StackEntry current = currentEntry();

			// Events are not recorded without an open entry or under a suppressed one, but the
			// callback below still runs.
			if(current != null && !current.recordingSuppressed)
			{
				CallTree tree = current.tree;

				if(entry instanceof SampledEvent)
				{
					// sampledPayloads and payloadCollector are scratch objects overwritten by each
					// event.
					sampledPayloads.update(entry,stackId);

					if(addToTree)
					{
						((PayloadLookup) tree.addPayload(sampledPayloads,sync)).addEntries(entry.getEntries(),payloadCollector,sync);
					}

					if(propagate)
					{
						propagatePayload(sampledPayloads,entry.getEntries());
					}
				}
				else
				{
					payloadCollector.update(entry,stackId);

					if(addToTree)
					{
						tree.addPayload(payloadCollector,sync);
					}

					if(propagate)
					{
						propagatePayload(payloadCollector,null);
					}
				}
			}

			if(callback != null)
			{
				// The callback writes into the live pendingTimes array while lock is held;
				// drainPendingTimes collects the values later.
				callback.onSample(pendingTimes,entry);
			}
		}
	}

	private void propagatePayload(EventPayload payload,Collection<BaseEntry> additionalEntries)
	{
		// The count lets threads with no overdue record skip the stack walk.
		if(overdueCount > 0)
		{
			for(int i=0;i<stack.size();i++)
			{
				StackEntry other = stack.get(i);

				if(other.overdueRecord != null)
				{
					EventPayload recorded = other.overdueRecord.addPayload(payload);

					if(additionalEntries != null)
					{
						((PayloadLookup) recorded).addEntries(additionalEntries,payloadCollector,null);
					}
				}
			}
		}
	}

	@Override
	public ProbeControl.TimedReference openSession(String className, String methodName)
	{
		synchronized (lock)
		{
			ProbeControl.TimedReference ref = AgentRegistry.getInstance().createReference(getCurrentTree(), keyFactory);

			EventDispatcher dispatcher = EventDispatcher.getInstance();

			if (dispatcher.isActive())
			{
				Log.log(LogCategory2.SAMPLING, 10, false, "enter call site %s.%s\n", className, methodName);

				for (int i = 0; i < stack.size(); i++)
				{
					StackEntry stackEntry = stack.get(i);

					if (stackEntry.overdueRecord != null)
					{
						// A reference with time 0 is replaced once, and the same replacement is
						// then shared by every overdue record on the stack.
						if (ref.getTime() == 0L)
						{
							ref = new ProbeControl.TimedReference(ref.getProbeId());
							ref.setDepth(dispatcher.getDepth());
						}
						stackEntry.overdueRecord.enterCallSite(ref, className, methodName);
					}
				}
			}

			return ref;
		}
	}

	@Override
	public void flush()
	{
		synchronized(lock)
		{
			for(int i=0;i<stack.size();i++)
			{
				StackEntry stackEntry = stack.get(i);

				if(stackEntry.overdueRecord != null)
				{
					stackEntry.overdueRecord.flush();
				}
			}
		}
	}

	public void collectOverdueEntries(Collection<StackEntry> entries)
	{
		synchronized(lock)
		{
			for(int i=0;i<stack.size();i++)
			{
				StackEntry stackEntry = stack.get(i);

				if(stackEntry.overdueRecord != null)
				{
					entries.add(stackEntry);
				}
			}
		}
	}

	public boolean checkOverdue(long now,boolean forceOverdue,CallTreeNode node)
	{
		boolean markedOverdue = false;

		synchronized(lock)
		{
			for(int i=0;i<stack.size();i++)
			{
				StackEntry entry = stack.get(i);

				// Time must strictly exceed the distance. For example, started at 1000 with a
				// distance of 500, now=1600 gives 600 > 500, so the entry is marked.
				if(entry.overdueRecord == null && entry.overdueAfter > -1 && (now - entry.startTime) > entry.overdueAfter)
				{
					entry.overdueRecord = new OverdueRecord(entry.startTime,now,node);
					overdueCount++;
					markedOverdue = true;
				}

				if(forceOverdue)
				{
					PolicyHandler handler = entry.getPolicyHandler();

					// The forced check marks an entry once. It counts the path from the outermost
					// entry down to this one in overdueTree.
					if(!entry.isOverdue() &&
							 handler != null &&
							 entry.getTree() != null &&
							 entry.getTree().getInfo() != null &&
							 handler.isOverdue(now - entry.startTime,entry.getTree().getInfo()))
					{
						entry.setOverdue(true);

						if(overdueTree == null)
						{
							overdueTree = new CallTree();
						}

						// Used only to build keys.
						CallTree type = new CallTree();
						CallTree tree = overdueTree;

						for(int x=0;x<=i;x++)
						{
							tree = tree.getOrCreateChild(type.keyFor(stack.get(x).tree.getInfo(),PolicyType.NORMAL.getKey()));
						}

						tree.addCount(1L);
					}
				}
			}
		}

		return markedOverdue;
	}

	public String takeEndUserName()
	{
		String name;

		// Not synchronized; it returns the name once and clears it.
		name = endUserInfo != null ? endUserInfo.getDisplayName() : null;
		endUserInfo = null;

		return name;
	}

	public void addAccumulatorValue(String usedType,long value)
	{
		synchronized(lock)
		{
			EndUserTransaction entry = accumulators.get(usedType);

			if(entry == null)
			{
				entry = new EndUserTransaction();
				accumulators.put(usedType,entry);
			}

			entry.record(value);
		}
	}

	public boolean hasOpenEntries()
	{
		synchronized(lock)
		{
			// Counts overdue records, not open stack entries.
			return overdueCount > 0;
		}
	}

	public void checkLoggedWarnings()
	{
		synchronized(lock)
		{
			StackEntry entry = currentEntry();

			// Only the innermost entry is marked; stopTransaction uses this when the reply yields
			// no error.
			if(entry != null && entry.policyHandler != null && entry.policyHandler.getPolicy().isLoggedWarningAsError())
			{
				entry.setUsedError("warning logged");
			}
		}
	}

	public void checkLoggedErrors()
	{
		synchronized(lock)
		{
			StackEntry entry = currentEntry();

			if(entry != null && entry.policyHandler != null && entry.policyHandler.getPolicy().isLoggedErrorAsError())
			{
				entry.setUsedError("error logged");
			}
		}
	}

	public StackEntry currentEntry()
	{
		return stack.peek();
	}

	/**
	 * Reflects the forced overdue flag set in checkOverdue, not overdueRecord.
	 */
	public boolean hasOverdueEntries()
	{
		synchronized(lock)
		{
			for(int i=0;i<stack.size();i++)
			{
				if(stack.get(i).isOverdue())
				{
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * The transaction running on this thread, or the one that the handed-over work running here belongs to, for the
	 * work that it hands to another thread; null outside one.
	 */
	public Handover handOver()
	{
		Handover run;

		synchronized(lock)
		{
			StackEntry entry = stack.peek();

			if(entry == null)
			{
				return null;
			}

			run = runs.isEmpty() ? null : runs.get(runs.size() - 1);

			if(run == null || run.tree != entry.tree)
			{
				Handover handover = new Handover(this, entry.tree);
				handovers.add(handover);
				return handover;
			}
		}

		// Work that handed-over work hands on (the next stage of a CompletableFuture) belongs to the transaction
		// that the latter was handed over from, which may end before the latter does.
		synchronized(run.owner.lock)
		{
			Handover handover = new Handover(run.owner, run.target);

			if(run.owner.handovers.contains(run))
			{
				run.owner.handovers.add(handover);
			}

			return handover;
		}
	}

	/**
	 * Work that another thread handed over starts on this thread: what it records goes into a tree of its own
	 * until it ends.
	 */
	public void beginHandover(Handover handover)
	{
		synchronized(lock)
		{
			handover.runner = this;
			runs.add(handover);
			stack.push(System.nanoTime(), -1, handover.tree, null, false, null, false, false, null, 0);
			samplingReady = false;
		}
	}

	/**
	 * The handed-over work ends: what it recorded is added to the transaction that it was handed over from, or,
	 * where that has ended, to the node that holds its data.
	 */
	public void endHandover(Handover handover)
	{
		synchronized(lock)
		{
			runs.remove(handover);

			if(stack.peek() != null && stack.peek().tree == handover.tree)
			{
				stack.pop();
				samplingReady = false;
			}
		}
		synchronized(handover.owner.lock)
		{
			handover.owner.handovers.remove(handover);
			handover.tree.visit(handover.owner.visitorFactory.create(handover.target));
		}
	}

	/**
	 * A transaction of a thread, as the thread hands one piece of work over to another one, and the tree that the
	 * work records into there.
	 */
	public static class Handover
	{
		private final ThreadTracker owner;
		private CallTree target;
		private final CallTree tree = new CallTree();
		/** The tracker of the thread that runs the work, whose lock guards the tree; null until it begins. */
		private volatile ThreadTracker runner;

		Handover(ThreadTracker owner, CallTree target)
		{
			this.owner = owner;
			this.target = target;
		}
	}
}
