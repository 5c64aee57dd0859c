/*
 * Positions cursors over time-bucketed transaction data and turns a cursor into tree, hotspot or
 * transaction results. Every positioning method asks vmDescriptions for the MAX or MIN stored data
 * time inside a time window. It uses a granularity interval derived from the cursor's tree
 * interval. newCursor and prepareCursor give the latest position. Seek, rebase and next fall back
 * to that latest cursor when the target reaches or passes it. All result methods except
 * getEndUserData go through createTreeHolder, which fills a TransactionTree through a
 * TreeCollector callback and wraps it, with timing data, in a TransactionTreeAggregator. A null VM
 * argument is replaced by the server context's default VM.
 */
package com.torrenex.data.hotspots;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.remote.site.CallSite;
import com.torrenex.agent.core.engine.recording.timing.DefaultTimingCollector;
import com.torrenex.agent.core.engine.recording.timing.TimingCollector;
import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.tree.policy.PolicyType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.server.api.TransactionDataService;
import com.torrenex.server.core.ServerContext;
import com.torrenex.server.data.VmDescriptions;
import com.torrenex.transactions.cursor.AggregateCursor;
import com.torrenex.transactions.cursor.BaseTransactionCursor;
import com.torrenex.transactions.cursor.CallSiteCursor;
import com.torrenex.transactions.cursor.CallSiteStats;
import com.torrenex.transactions.cursor.OriginCursor;
import com.torrenex.transactions.navigation.Direction;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@Singleton
public class TransactionCursorProvider implements TransactionDataService {

	/**
	 * Package-private, like vmDescriptions, because VmTreeCollector reads both fields directly
	 * through the provider.
	 */
	@Inject
	ServerContext serverContext;

	@Inject
	VmDescriptions vmDescriptions;

	/**
	 * Returns whichever cursor starts closer to the floored request time: the latest cursor, or
	 * one at the nearest stored data time. For example, with the latest start at 10:00, a request
	 * at 9:00 and nearest data at 8:30, the distances are 60 and 30 minutes, so the 8:30 cursor is
	 * returned.
	 */
	@Override
	public TransactionCursor seekCursor(VM vm, TransactionTreeInterval interval, TransactionDataType type, long startTime)
	{
		if (vm == null)
			vm = serverContext.getDefaultVm();

		// The cast relies on newCursor always building a BaseTransactionCursor.
		BaseTransactionCursor newest = (BaseTransactionCursor) this.newCursor(vm, interval, type);
		TransactionDataInterval gi = TransactionDataInterval.getInterval(interval, false);

		/* Adjust to the granularity of the result data */
		startTime = gi.getFloorStartTime(startTime);

		Long nearest = nearestDataTime(vm, gi, type, startTime);
		// The comparison is strict, so on equal distances the stored-data cursor wins over the
		// latest one.
		if (nearest == null || timeDistance(newest.getStartTime(), startTime) < timeDistance(nearest, startTime))
			return newest;
		BaseTransactionCursor result = new BaseTransactionCursor();
		result.setDataType(type);
		result.setVm(vm);
		result.setSingle(vm.isGroupNode());
		result.setInterval(interval);
		result.setStartTime(nearest);
		return result;
	}

	/**
	 * Absolute difference, independent of argument order: 5 and 9 give 4, as do 9 and 5.
	 */
	private static long timeDistance(long a, long b)
	{
		return a > b ? a - b : b - a;
	}

	/**
	 * Takes the newest data time in 0..time and the oldest in time..now, and returns the closer of
	 * the two, or null when neither exists. For time 100, minus 90 and plus 105, 10 < 5 is false,
	 * so 105 is returned; ties also go to plus.
	 */
	private Long nearestDataTime(VM vm, TransactionDataInterval gi, TransactionDataType type, long time)
	{
		Long minus = vmDescriptions.queryDataTime("MAX", 0, time, gi, type, vm);
		Long plus = vmDescriptions.queryDataTime("MIN", time, System.currentTimeMillis(), gi, type, vm);
		if (minus == null && plus == null)
			return null;
		if (minus == null)
			return plus;
		if (plus == null)
			return minus;
		if (time - minus < plus - time)
			return minus;
		return plus;
	}

	/**
	 * The cursor is only positioned by prepareCursor, so every cursor from here is flagged latest.
	 */
	@Override
	public TransactionCursor newCursor(VM vm, TransactionTreeInterval interval, TransactionDataType type)
	{
		if (vm == null)
			vm = serverContext.getDefaultVm();
		BaseTransactionCursor cursor = new BaseTransactionCursor();
		cursor.setVm(vm);
		cursor.setSingle(vm.isGroupNode());
		cursor.setInterval(interval);
		cursor.setDataType(type);
		return this.prepareCursor(cursor);
	}

	/**
	 * Uses the finer granularity (second argument true) and the type's current-check data type.
	 * The window is placed so that it ends one granularity step after the newest stored point.
	 * With a 60-minute extent, 1-minute granularity and newest data at 12:00, start = 12:00 - 60
	 * min + 1 min = 11:01.
	 */
	private TransactionCursor prepareCursor(BaseTransactionCursor cursor)
	{
		cursor.setLatest(true);
		long current = System.currentTimeMillis();
		TransactionTreeInterval loi = cursor.getInterval();
		TransactionDataInterval gi = TransactionDataInterval.getInterval(loi, true);
		Long startTime = vmDescriptions.queryDataTime("MAX", 0, System.currentTimeMillis(), gi,
				cursor.getDataType().getCurrentCheckType(), cursor.getVm());

		if (startTime == null) {
			// With no data at all, the start time is left as it was and the staleness test below
			// decides the final position.
			cursor.setDataAvailable(false);
		} else {
			startTime = startTime - loi.getTimeExtent();
			startTime = startTime + gi.getMillis();
			cursor.setStartTime(startTime);
		}

		long loidur = loi.getTimeExtent();
		/* validity - adjust start time */
		if (cursor.getStartTime() + loidur * (loi == TransactionTreeInterval.MINUTE ? 3 : 2) < current) {
			/* show last full time interval */
			startTime = current - loidur;
			cursor.setStartTime(startTime);
			cursor.setDataAvailable(false);
		}
		return cursor;
	}

	/**
	 * Keeps a non-latest cursor's position while switching VM and interval. A latest cursor simply
	 * becomes a fresh latest cursor for the new settings.
	 */
	@Override
	public TransactionCursor rebaseCursor(TransactionCursor cursor, VM vm, TransactionTreeInterval newInterval)
	{
		BaseTransactionCursor base = (BaseTransactionCursor) cursor;
		if (vm == null)
			vm = serverContext.getDefaultVm();
		BaseTransactionCursor newCursor = (BaseTransactionCursor) this.newCursor(vm, newInterval, base.getDataType());
		if (base.isLatest())
			return newCursor;

		BaseTransactionCursor rebased = base.copy();
		long startTime = base.getStartTime();

		// When only the VM changes, the old start time is kept unchanged and no data check is
		// made.
		if (newInterval != base.getInterval()) {
			/* re-align to new granularity */

			if (newInterval.getTimeExtent() < base.getInterval().getTimeExtent()) {
				/* interval shrink */
				startTime += base.getInterval().getTimeExtent() - newInterval.getTimeExtent();
			} else {
				/* interval grows - align to interval */
				startTime = newInterval.getFloorStartTime(startTime);
			}

			TransactionDataInterval gi = TransactionDataInterval.getInterval(newInterval, false);
			// When the granularity equals the interval length, the start snaps to the nearest
			// stored point only if that point is less than half an interval away. For a 60-minute
			// interval at 10:00 with data at 10:20, 20 < 30 snaps to 10:20; data at 10:40 leaves
			// the start unchanged and the cursor marked empty.
			if (gi.isSameLength(newInterval)) {
				rebased.setDataAvailable(false);
				/* get nearest */
				Long nearest = nearestDataTime(vm, gi, rebased.getDataType(), startTime);
				if (nearest != null) {
					long distance = nearest > startTime ? nearest - startTime : startTime - nearest;
					if (distance < newInterval.getTimeExtent() / 2) {
						startTime = nearest;
						rebased.setDataAvailable(true);
					}
				}
			} else {
				/* interval was longer than granularity. check if there is data in the interval */
				rebased.setDataAvailable(vmDescriptions.queryDataTime("MIN", startTime, startTime + newInterval.getTimeExtent()
						+ 1, gi, rebased.getDataType(), vm) != null);
			}
			// Falls back to the latest cursor once the new position reaches it. It also falls back
			// when no data was found and the latest cursor starts no later than the old position.
			if (startTime >= newCursor.getStartTime()
					|| (!rebased.isDataAvailable() && newCursor.getStartTime() <= base.getStartTime())) {
				return newCursor;
			}
		}
		rebased.setStartTime(startTime);
		rebased.setVm(vm);
		rebased.setSingle(vm.isGroupNode());
		rebased.setInterval(newInterval);
		return rebased;
	}

	private long firstDataTimeAfter(long time, VM vm, TransactionDataInterval gi, TransactionDataType type)
	{
		Long result = vmDescriptions.queryDataTime("MIN", time, System.currentTimeMillis(), gi, type, vm);
		// Long.MAX_VALUE marks "no later data", so nextCursor's range check rejects it.
		return result != null ? result : Long.MAX_VALUE;
	}

	@Override
	public TransactionCursor nextCursor(TransactionCursor cursor)
	{
		BaseTransactionCursor base = (BaseTransactionCursor) cursor;
		
		// Only unfiltered cursors bound to a VM can be stepped; any other cursor throws.
		if (base.getFilterType() != TransactionCursor.FilterType.NONE || base.getVm() == null )
			throw new IllegalArgumentException();

		BaseTransactionCursor next = (BaseTransactionCursor) this.newCursor(base.getVm(), base.getInterval(), base
				.getDataType());

		if (base.isLatest())
			return next;

		TransactionDataInterval gi = TransactionDataInterval.getInterval(cursor.getInterval(), false);
		long nextStart;
		// With matching granularity, the next start is the first data time strictly after the
		// current start, hence the +1. Otherwise the search begins at the next interval boundary,
		// and the hit is floored to its interval start.
		if (gi.isSameLength(base.getInterval())) {
			nextStart = firstDataTimeAfter(base.getStartTime() + 1, base.getVm(), gi, base.getDataType());
		} else {
			/* look for the first data entry after the current cursor interval */
			long nextDataTime = firstDataTimeAfter(base.getInterval().getNextStartTime(base.getStartTime()), base.getVm(), gi,
					base.getDataType());
			nextStart = base.getInterval().getFloorStartTime(nextDataTime);
		}
		// Zero and MAX_VALUE mean nothing was found. A found start at or after the latest cursor's
		// start also yields the latest cursor.
		if (nextStart != 0 && nextStart != Long.MAX_VALUE && nextStart < next.getStartTime()) {
			BaseTransactionCursor nextCursor = base.copy();
			nextCursor.setLatest(false);
			nextCursor.setDataAvailable(true);
			nextCursor.setStartTime(nextStart);
			// The step is made on a copy, so filter, mode and interval carry over from base; only
			// the start, the latest flag and data availability change.
			return nextCursor.computeGap(Direction.NEXT, base);
		} else {
			return next.computeGap(Direction.NEXT, base);
		}
	}

	private long lastDataTimeBefore(long time, VM vm, TransactionDataInterval gi, TransactionDataType type) {
		Long result = vmDescriptions.queryDataTime("MAX", 0, time, gi, type, vm);
		// 0 marks "no earlier data"; previousCursor then flags the cursor as empty instead of
		// falling back.
		return result != null ? result : 0;
	}

	@Override
	public TransactionCursor previousCursor(TransactionCursor cursor)
	{
		BaseTransactionCursor base = (BaseTransactionCursor) cursor;
		
		if (base.getFilterType() != TransactionCursor.FilterType.NONE || base.getVm() == null )
			throw new IllegalArgumentException();
		
		TransactionDataInterval gi = TransactionDataInterval.getInterval(cursor.getInterval(), false);

		long startTime;
		if (gi.isSameLength(base.getInterval())) {
			startTime = lastDataTimeBefore(base.getStartTime() - 1, base.getVm(), gi, base.getDataType());
		} else {
			long prevLookStartTime;
			// prepareCursor usually leaves a latest cursor off a boundary, so its floor is the
			// interval it is in. Only when it already sits on a boundary is a whole interval
			// stepped back. An hour cursor at 10:01 floors to 10:00, so the search ends at
			// 10:59:59.999; data at 10:40 then floors to a 10:00 start.
			if (base.isLatest()) {
				prevLookStartTime = base.getInterval().getFloorStartTime(base.getStartTime());
				if (prevLookStartTime == base.getStartTime()) {
					prevLookStartTime = base.getInterval().getPreviousStartTime(base.getStartTime());
				}
			} else {
				prevLookStartTime = base.getInterval().getPreviousStartTime(base.getStartTime());
			}
			long lastDataTime = lastDataTimeBefore(prevLookStartTime + base.getInterval().getTimeExtent() - 1, base.getVm(),
					gi, base.getDataType());
			startTime = base.getInterval().getFloorStartTime(lastDataTime);
		}
		BaseTransactionCursor previousCursor = base.copy();
		previousCursor.setStartTime(startTime);
		// No data before the cursor gives start 0, which is kept and marked unavailable.
		previousCursor.setDataAvailable(startTime != 0);
		previousCursor.setLatest(false);
		return previousCursor.computeGap(Direction.PREVIOUS, base);
	}

	@Override
	public TransactionTreeData getTreeData(TransactionCursor tc, boolean showAggregate, boolean orderByTime)
	{
		TransactionTreeAggregator tha = createTreeHolder(tc);
		if (tha == null)
			return null;
		return tha.getTree(showAggregate, orderByTime);
	}

	@Override
	public TransactionTreeData getFlatTreeData(TransactionCursor tc, boolean showAggregate, boolean orderByTime)
	{
		TransactionTreeAggregator tha = createTreeHolder(tc);
		if (tha == null)
			return null;
		return tha.getInherentTree(showAggregate, orderByTime);
	}

	@Override
	public ProbeHotspots getHotspots(TransactionCursor tc, boolean showAggregate, int maxDepth)
	{
		TransactionTreeAggregator th = createTreeHolder(tc);
		if (th == null)
			return null;
		return th.getHotspots(maxDepth, false, showAggregate);
	}

	/**
	 * Public but not part of TransactionDataService, taking the concrete cursor type and passing
	 * xtype through to the aggregator.
	 */
	public ProbeHotspots getTransactionData(BaseTransactionCursor tc, boolean showAggregate, boolean orderByTime,
			int maxDepth, String xtype)
	{
		TransactionTreeAggregator th = createTreeHolder(tc);
		if (th == null)
			return null;
		return th.getHotspots(maxDepth, xtype, showAggregate, orderByTime);
	}
	
	@Override
	public Set<TransactionInfo> getTransactions(TransactionCursor cursor)
	{
		// Unlike the methods above, the holder's result is used without a null check.
		return createTreeHolder(cursor).getTransactions();
	}

	/**
	 * A null cursor yields an aggregator over an empty tree with zero bounds. Otherwise data is
	 * collected by one of three branches chosen by the cursor's runtime type. The serverContext is
	 * handed on only when a collected range exists and the cursor is not single.
	 */
	private TransactionTreeAggregator createTreeHolder(TransactionCursor cursor)
	{
		final BaseTransactionCursor cursorImpl = (BaseTransactionCursor) cursor;

		TransactionTree result = new TransactionTree();
		if (cursorImpl == null) {
			return new TransactionTreeAggregator(new BaseTransactionCursor(), result, new long[0], 0, 0, null);
		}
		if (cursorImpl instanceof OriginCursor) {
			// Origin cursors are fed their own per-VM trees first, before the shared tree below is
			// filled.
			applyVmFilter((OriginCursor) cursorImpl);
		}

		final TimingCollector timing = new DefaultTimingCollector();
		final TransactionTree rootNode = result;
		VmDescriptions.TreeCollector collector = new VmDescriptions.TreeCollector() {

			@Override
			public TransactionTree getTree(long time, boolean init) {
				// In call-site mode each collected time gets its own VM child under the root. The
				// child is keyed by group path in GROUP mode or for pooled VMs, by display
				// hierarchy path otherwise, and by "<unknown>" when getVm returns null.
				if (cursorImpl.getMode().isCallSiteMode()) {
					VM vm = serverContext.getVm(time);
					String vmPath = "<unknown>";
					if (vm != null) {
						vmPath = cursorImpl.getMode() == BaseTransactionCursor.ViewMode.GROUP || vm.getType() == VmType.POOLED
								? VmDescriptions.getGroupPath(vm)
								: vm.getDisplayHierarchyPath();
					}
					return rootNode.getOrCreateChild(new TransactionTree(vmPath, TransactionType.VM, PolicyType.NORMAL
							.getKey()));
				}
				return rootNode;
			}

			@Override
			protected TimingCollector getTiming(long time, boolean init) {
				// All collected trees report into this single timing collector, whose times are
				// handed to the aggregator.
				return timing;
			}

		};

		boolean single = false;
		// Data is collected only for the VMs that appear in the call-site stats. Node counts and
		// times are then replaced by the stats' figures, with MISSING mode adding a bucket for
		// calls outside any transaction.
		if (cursorImpl instanceof AggregateCursor) {
			/* filter JVMs */
			Set<VM> vms = collectVms(((AggregateCursor) cursorImpl).getCallSiteStats().values());

			vmDescriptions.collectForVms(vms, cursorImpl, true, collector);
			this.assignCallSites(result, ((AggregateCursor) cursorImpl).getCallSiteStats().values(),
					cursorImpl.getMode() == BaseTransactionCursor.ViewMode.MISSING);
		} else if (cursorImpl instanceof CallSiteCursor) {
			vmDescriptions.collectForCursor(cursorImpl, true, collector);
			// The tree is collected in full and then replaced by a copy reduced to the cursor's
			// call sites, so empty-node removal runs on the reduced copy.
			result = filterTree(result, ((CallSiteCursor) cursorImpl).getCallSites());
			if (cursorImpl.getDataType().isRemoveEmpty()) {
				result.removeEmpty(true);
			}
		} else if (cursorImpl.getVm() != null) {
			vmDescriptions.collectForVms(Collections.singleton(cursorImpl.getVm()), cursorImpl, false, collector);
			if (cursorImpl.getDataType().isRemoveEmpty()) {
				result.removeEmpty(true);
			}
			// Only this branch can set single, so aggregate and call-site cursors always receive
			// the serverContext when a range exists.
			single = cursorImpl.getVm().isGroupNode();
		}

		if (collector.getRange() != null)
			return new TransactionTreeAggregator(cursorImpl, result, timing.getTimes(), collector.getRange().getStart(),
					collector.getRange().getEnd(), single ? null : serverContext);
		return new TransactionTreeAggregator(cursorImpl, result, timing.getTimes(), 0, 0, null);

	}

	private void assignCallSites(final TransactionTree result, final Collection<CallSiteStats> stats,
			boolean withoutTransaction)
	{
		// The bucket is created before the visit so it becomes a child of result, and the visitor
		// skips it so its totals are not cleared.
		final TransactionTree callsWithoutTransaction = withoutTransaction ? result
				.getOrCreateChild(new TransactionTree("Calls without transaction",
						TransactionType.CALL_WITHOUT_TRANSACTION, PolicyType.NORMAL.getKey())) : null;
		result.visit(new TreeNode.Visitor() {

			public boolean include(TransactionTree tree) throws Exception {
				if (tree != callsWithoutTransaction) {
					// Each visited node's own figures are cleared before the matching stats are
					// summed, so it ends with only the stats' counts and times.
					tree.clear();
					if (tree.getCallSites() != null) {
						for (CallSiteStats stat : stats) {
							if (tree.getCallSites().contains(stat.getCallSite())) {
								// Stats matched on the root are moved into the bucket when it
								// exists, leaving the root cleared.
								if (tree == result && callsWithoutTransaction != null) {
									callsWithoutTransaction.addCount(stat.getCount());
									callsWithoutTransaction.addTimeRecursive(stat.getTime());
								} else {
									tree.addCount(stat.getCount());
									tree.addTimeRecursive(stat.getTime());
								}
							}
						}
					}
				}
				return true;
			}

			public void finish(TransactionTree tree) throws Exception
			{
			}

			@Override
			public void postVisit(TreeNode node) throws Exception {
				finish((TransactionTree) node);
			}

			@Override
			public boolean preVisit(TreeNode node) throws Exception {
				return include((TransactionTree) node);
			}

		});

	}

	/**
	 * Copies into a new tree the VM nodes plus every subtree below a node whose info equals one of
	 * the call sites' string forms.
	 */
	private TransactionTree filterTree(final TransactionTree tree, Collection<CallSite> callSites)
	{
		final Set<String> infos = new HashSet<String>();
		for (CallSite callSite : callSites) {
			infos.add(callSite.toString());
		}
		final TransactionTree result = new TransactionTree();
		tree.visit(new TreeNode.Visitor() {
			// depth counts the matching nodes on the current path; current is the copy that new
			// children attach to.
			int depth = 0;
			TransactionTree current = result;

			public boolean enter(TransactionTree child) throws Exception {
				if (depth > 0 || child.isVm()) {
					current = current.getOrCreateChild(child);
					current.addTime(child.getTime());
					current.addCount(child.getCount());
					for (Payload payload : child.getPayloads()) {
						current.addPayload(payload);
					}
					copyCallSites(child);
				}
				// The match test runs after the copy step, so a matching node at depth 0 is not
				// copied itself. Its call sites are merged into the enclosing copy, and its
				// descendants attach directly to that copy.
				if (infos.contains(child.getInfo())) {
					if (depth == 0) {
						copyCallSites(child);
					}
					depth++;
				}

				return true;
			}

			private void copyCallSites(TransactionTree child) {
				if (child != tree && !child.isVm()) {
					current.addCallSites(child.getCallSites());
				}
			}

			// The decrement happens before the pop test, mirroring enter's order, so a node that
			// did not push a copy does not pop one.
			public void exit(TransactionTree child) throws Exception {
				if (infos.contains(child.getInfo())) {
					depth--;
				}

				if (depth > 0 || child.isVm()) {
					current = current.getParent();
				}
			}

			@Override
			public void postVisit(TreeNode node) throws Exception {
				exit((TransactionTree) node);
			}

			@Override
			public boolean preVisit(TreeNode node) throws Exception {
				return enter((TransactionTree) node);
			}
		});
		return result;
	}

	@Override
	public EndUserData getEndUserData(TransactionCursor cursor)
	{
		return vmDescriptions.getEndUserData(cursor);
	}

	/**
	 * Feeds data through a VmTreeCollector: group nodes collect via the cursor, single VMs via a
	 * one-element set, with the cursor's active flag passed as the flag argument.
	 */
	private void applyVmFilter(final OriginCursor cursor)
	{
		final VmIdentifier identifier = cursor.getVm().getQualifiedIdentifier();
		VmTreeCollector collector = new VmTreeCollector(this, identifier, cursor);
		if (cursor.getVm().isGroupNode()) {
			this.vmDescriptions.collectForCursor(cursor, cursor.isActive(), collector);
		} else {
			this.vmDescriptions.collectForVms(Collections.singleton(cursor.getVm()), cursor, cursor.isActive(),
					collector);
		}
	}

	/**
	 * Stats whose VM id has no known VM are skipped; the set removes duplicates when several stats
	 * share a VM.
	 */
	private Set<VM> collectVms(Collection<CallSiteStats> stats) {
		Set<VM> vms = new HashSet<VM>();
		for (CallSiteStats stat : stats) {
			VM vm = serverContext.getVm(stat.getCallSite().getVmId());
			if (vm != null) {
				vms.add(vm);
			}
		}
		return vms;
	}
	
	
}
