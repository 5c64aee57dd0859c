/*
 * Builds derived views of a recorded transaction tree: a merged copy of the call tree, an
 * inherent-time tree keyed by transaction, and per-payload hotspot backtraces. Each view walks the
 * source tree once with a pre/post visitor that tracks the current path. All node creation goes
 * through addNode, which turns single remote calls into "Called from" nodes and gathers
 * per-call-site statistics into an identity map of AggregateCursors keyed by the created node.
 * Calling-VM names are resolved once, in the constructor, and are later looked up by VM id.
 */
package com.torrenex.data.hotspots;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.remote.site.CallSite;
import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.runtime.util.collections.primitive.LongObjectHashMap;
import com.torrenex.agent.runtime.util.collections.primitive.LongObjectMap;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.tree.policy.PolicyType;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.core.ServerContext;
import com.torrenex.server.data.VmDescriptions;
import com.torrenex.transactions.cursor.AggregateCursor;
import com.torrenex.transactions.cursor.BaseTransactionCursor;
import com.torrenex.transactions.cursor.CallSiteStats;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

class TransactionTreeAggregator {
	private final long[] values;
	private final int limit;
	private final int threshold;
	private final BaseTransactionCursor settings;
	private final TransactionTree root;
	/**
	 * Maps a VM id to the display name used in "Called from" node names; it stays empty when no
	 * server context is given.
	 */
	private final LongObjectMap<String> callSiteNames;

	public TransactionTreeAggregator(BaseTransactionCursor settings, TransactionTree root, long[] values, int limit, int threshold, ServerContext serverContext) {
		super();
		this.settings = settings;
		this.root = root;
		this.values = values;
		this.limit = limit;
		this.threshold = threshold;
		if (serverContext == null) {
			this.callSiteNames = new LongObjectHashMap<String>();
		} else {
			// The cursor's grouped flag is passed on as singleVmName, which picks between the
			// short VM description and the hierarchy path.
			this.callSiteNames = collectCallSiteNames(root, serverContext, settings.isGrouped());
		}
	}
	
	private static LongObjectMap<String> collectCallSiteNames(TransactionTree root, final ServerContext serverContext, final boolean grouped) {
		final LongObjectMap<String> result = new LongObjectHashMap<String>();
		root.visit(new TreeNode.Visitor<TransactionTree, Exception>() {

			@Override
			public boolean preVisit(TransactionTree data) throws Exception {
				// Only execution-site nodes with a call site add entries; a VM id seen again just
				// overwrites the entry with a name built the same way.
				if (data.isExecutionSite()) {
					CallSite site = TransactionTree.getCallSite(data.getInfo());
					if (site != null) 
						result.put(site.getVmId(), describeVm(serverContext, site.getVmId(), false, grouped));
				}
				return true;
			}

			@Override
			public void postVisit(TransactionTree data) throws Exception {
			}
			
		});
		return result;
	}
	
	/**
	 * An id the server context does not know yields "<unknown>". The only call passes useCounts as
	 * false, so pooled VMs always get VmDescriptions.describe, and other VMs get it only when
	 * singleVmName is true.
	 */
	private static String describeVm(ServerContext serverContext, long vmId, boolean useCounts, boolean singleVmName) {
		VM vm = serverContext.getVm(vmId);
		if (vm == null) {
			return "<unknown>";
		}
		if (useCounts || vm.getType() != VmType.POOLED) {
			return singleVmName ? VmDescriptions.describe(vm) : vm.getDisplayHierarchyPath();
		} else {
			return VmDescriptions.describe(vm);
		}
		
	}

	public Set<TransactionInfo> getTransactions() {
		final HashSet<TransactionInfo> result = new HashSet<TransactionInfo>();
		root.visit(new TreeNode.Visitor<TransactionTree, Exception>() {

			@Override
			public boolean preVisit(TransactionTree data) throws Exception {
				// Nodes without a name or type, and remote nodes, are left out, so only named
				// local transactions are reported.
				if (data.getName() != null && data.getTransactionType() != null && !data.getTransactionType().isRemote()) {
					result.add(new TransactionInfo(data.getName(), data.getTransactionType()));
				}
				return true;
			}

			@Override
			public void postVisit(TransactionTree data) throws Exception {
			}
			
		});
		return result;
	}
	
	/**
	 * Sibling nodes are merged wherever addNode finds an existing child with the same name, type
	 * and policy key. The visitor's current field follows the copy in step with the walk through
	 * the source tree.
	 */
	public TransactionTreeData getTree(final boolean skipRemote, final boolean forAggregate) {
		final IdentityHashMap<TransactionTree, AggregateCursor> cursors = new IdentityHashMap<TransactionTree, AggregateCursor>();
		final TransactionTree reusedNode = new TransactionTree();
		final TransactionTree result = new TransactionTree();
		root.visit(new TreeNode.Visitor<TransactionTree, Exception>() {
			TransactionTree current = result;
			@Override
			public boolean preVisit(TransactionTree data) throws Exception {
				if (data != root) {
					// The node's own count and time are passed to addNode only for the call-site
					// statistics; the totals come from addData below.
					TransactionTree child = addNode(data, current, skipRemote, forAggregate, cursors, reusedNode, data.getCount(), data.getTime());
					if (child != null) {
						current = child;
						current.addData(data);
					}
					// When a remote node is skipped, current does not move, so its call sites are
					// added to the enclosing node.
					current.addCallSites(data.getCallSites());
				}
				return true;
			}
			@Override
			public void postVisit(TransactionTree data) throws Exception {
				if (data != root) {
					// skipped remote nodes were never entered, so there is no level to leave
					if (skipRemote  && data.isExecutionSite()) {
						return;
					}
					current = current.getParent();
				}
			}
		});
		return new TransactionTreeData(cursors, settings, values, limit, threshold, result, false, forAggregate);
	}

	public ProbeHotspots getHotspots(int probeId, String probeKey, boolean skipRemote, boolean forAggregate) {
		return collectHotspots(probeId, true, probeKey, skipRemote, forAggregate);
	}
	
	public ProbeHotspots getHotspots(final int probeId, boolean skipRemote, boolean forAggregate) {
		return collectHotspots(probeId, false, null, skipRemote, forAggregate);
	}
	
	private ProbeHotspots collectHotspots(final int probeId, final boolean filterByKey, final String probeKey, final boolean skipRemote, final boolean forAggregate) {
		final IdentityHashMap<TransactionTree, AggregateCursor> cursors = new IdentityHashMap<TransactionTree, AggregateCursor>();
		final HashMap<Payload, ProbeHotspots.PrimaryEntry> payloadNodes = new HashMap<Payload, ProbeHotspots.PrimaryEntry>();
		root.visit(new TreeNode.Visitor<TransactionTree, Exception>() {
			Deque<TransactionTree> transactionStack = new ArrayDeque<TransactionTree>();
			ProbeHotspots.SecondaryEntry secondary = new ProbeHotspots.SecondaryEntry();
			private TransactionTree scratch = new TransactionTree();
			@Override
			public boolean preVisit(TransactionTree data) throws Exception {
				if (data != root) {
					transactionStack.push(data);
					Set<Payload> payloads = data.getPayloads();
					for (Payload probe : payloads) {
						// A payload must match probeId. Its key is checked only when filterByKey
						// is set, and there a null key matches only a null probeKey.
						if (probe.getType() != probeId || filterByKey && !equalsNullSafe(probe.getKey(), probeKey)) {
							continue;
						}
						long count = probe.getCount();
						long time = probe.getTime();
						// Payloads that are equal are merged into one primary entry, whichever
						// tree node they occur under.
						ProbeHotspots.PrimaryEntry entry = payloadNodes.get(probe);
						if (entry == null) {
							entry = new ProbeHotspots.PrimaryEntry(probe);
							payloadNodes.put(probe, entry);
						} else {
							entry.add(probe);
						}
						if (probe.getSecondaryPayloads() != null) {
							for (Payload secondaryPayload : probe.getSecondaryPayloads()) {
								ProbeHotspots.SecondaryEntry secondaryEntry = secondary.init(secondaryPayload);
								entry.addSecondary(secondaryEntry);
							}
						}
						TransactionTree entryNode = entry.getBacktraceTree();
						// ArrayDeque.push adds at the head, so iteration runs from the innermost
						// transaction outward. For the path A→B→C with the payload at C, the
						// backtrace is built as C, then B, then A.
						for (TransactionTree stackEntry : transactionStack) {
							TransactionTree node = addNode(stackEntry, entryNode, skipRemote, forAggregate, cursors, scratch, count, time);
							if (node != null) {
								entryNode = node;
								// Each level of the backtrace gets the payload's count and time,
								// not the transaction's own totals.
								entryNode.addTime(time);
								entryNode.addCount(count);
							}
						}
					}
				}
				return true;
			}
			@Override
			public void postVisit(TransactionTree data) throws Exception {
				if (data != root) {
					transactionStack.pop();
				}
			}
		});
		// Entries come out in HashMap order, not in the order they were found.
		return new ProbeHotspots(new ArrayList<ProbeHotspots.PrimaryEntry>(payloadNodes.values()), probeId, cursors, settings, values, limit, threshold, forAggregate);

	}

	private static boolean equalsNullSafe(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public TransactionTreeData getInherentTree(final boolean skipRemote, final boolean forAggregate) {
		final IdentityHashMap<TransactionTree, AggregateCursor> cursors = new IdentityHashMap<TransactionTree, AggregateCursor>();
		final TransactionTree result = new TransactionTree();
		final HashMap<TransactionInfo,TransactionTree> infoNodes = new HashMap<TransactionInfo, TransactionTree>();
		final ArrayDeque<TransactionTree> stack = new ArrayDeque<TransactionTree>();
		root.visit(new TreeNode.Visitor<TransactionTree, Exception>() {
			private TransactionTree scratch = new TransactionTree();
			@Override
			public boolean preVisit(TransactionTree data) throws Exception {
				if (data != root) {
					// Execution sites never become top-level entries, but they are still pushed
					// below, so they show up in the caller chains of deeper nodes.
					if (!data.isExecutionSite()) {
						long time = data.getInherentTime();
						// Call sites are merged into the top-level node only when the settings
						// cursor is itself an AggregateCursor.
						boolean updateCallsites = settings instanceof AggregateCursor;
						long count = data.getCount();
						// Nodes whose count and inherent time are both zero add nothing.
						if (count > 0 || time > 0) {
							TransactionInfo info = new TransactionInfo(data.getName(), data.getTransactionType());
							TransactionTree child = infoNodes.get(info);
							if (child == null) {
								// All top-level nodes use the NORMAL policy key, so each
								// TransactionInfo gets one root whatever policy its occurrences
								// had.
								child = result.getOrCreateChild(new TransactionTree(info.getName(), info.getType(), PolicyType.NORMAL.getKey()));
								infoNodes.put(info, child);
							}
							child.addTime(time);
							child.addCount(count);
							if (updateCallsites) {
								child.addCallSites(data.getCallSites());
							}
							TransactionTree current = child;
							
							// The stack holds only ancestors, innermost first, because data is
							// pushed after this loop. The branch under the top-level node is
							// therefore the chain of callers.
							for (TransactionTree stackItem : stack) {
								TransactionTree subitem = addNode(stackItem, current, skipRemote, forAggregate, cursors, scratch, count, time);
								if (subitem != null) {
									current = subitem;
									current.addTime(time);
									current.addCount(count);
								}
							}
						}
					}
					// This push is paired with the pop in postVisit, and it happens for execution
					// sites too, so the two stay balanced.
					stack.push(data);
				}
				return true;
			}
			@Override
			public void postVisit(TransactionTree data) throws Exception {
				if (data != root) {
					stack.pop();
				}
			}
		});
		
		return new TransactionTreeData(cursors, settings, values, limit, threshold, result, true, forAggregate);
	}

	private TransactionTree addNode(TransactionTree stackEntry, TransactionTree parent, boolean skipRemote, boolean forAggregated, Map<TransactionTree, AggregateCursor> cursors, TransactionTree reusedNode, long count, long time) {
		String name = stackEntry.getName();
		TransactionType type = stackEntry.getTransactionType();
		CallSite callSite = null;
		// The method returns null only for a remote type when skipRemote is set; callers then keep
		// their current node.
		if (TransactionType.isRemote(type)) {
			if (skipRemote) {
				return null;
			}
			// single remote calls are shown as a node for the calling VM
			if (type != TransactionType.REMOTE_GROUP) {
				type = TransactionType.REMOTE_VM;
				callSite = TransactionTree.getCallSite(stackEntry.getInfo());
				if (callSite == null) {
					name ="Called from unknown VM";
				} else {
					name = "Called from "+callSiteNames.get(callSite.getVmId());
				}
			}
		} 
		// The scratch node is refilled on every call and passed as the lookup key; callers keep
		// the child that is returned. With forAggregated set, the policy is forced to NORMAL, so
		// nodes that differ only by policy merge.
		TransactionTree entryNode = parent.getOrCreateChild(reusedNode.init(name, type, forAggregated ? PolicyType.NORMAL.getKey() : stackEntry.getPolicyTypeString()));
		if (callSite != null) {
			// The cursor is keyed by node identity, so each merged REMOTE_VM node gets one cursor.
			// That cursor gathers the statistics of every call site that maps to it.
			AggregateCursor aggregate = cursors.get(entryNode);
			if (aggregate == null) {
				aggregate = new AggregateCursor(settings, new HashMap<CallSite, CallSiteStats>(), BaseTransactionCursor.ViewMode.MISSING);
				cursors.put(entryNode, aggregate);
			}
			CallSiteStats stats = aggregate.getCallSiteStats().get(callSite);
			if (stats == null) {
				stats = new CallSiteStats(callSite);
				aggregate.getCallSiteStats().put(callSite, stats);
			}
			// Repeated calls with the same call site add their count and time to one CallSiteStats
			// entry.
			stats.add(count, time);
		}
		return entryNode;
	}

}
