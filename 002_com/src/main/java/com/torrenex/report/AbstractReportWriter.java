/*
 * Shared helpers for reports that emit payloads and transaction trees through the inherited
 * writer. writePayload writes one payload as an object with name, optional time, count and server
 * fields. In hierarchical output, a group payload also gets its associated payloads nested,
 * grouped by probe key, by calling writePayload again. writeTree walks a TransactionTree with a
 * visitor. preVisit opens an object for each non-root node, plus a "children" array when the node
 * has children, and postVisit closes them in reverse order, so the output nesting mirrors the
 * tree.
 */
package com.torrenex.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.GroupPayload;
import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.payload.VmPayload;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.tree.policy.PolicyType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.report.writer.ReportBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class AbstractReportWriter<T extends AbstractReportWriter> extends ReportBuilder<T> {

	protected AbstractReportWriter(String root) {
		super(root);
	}
	
	/**
	 * Non-hierarchical output always writes the server field, even when it is null, empty or
	 * "<null>", so every record has the same fields; hierarchical output leaves it out in those
	 * three cases.
	 */
	public void writePayload(Payload p, boolean writeVm) throws IOException {
		writer.beginObject().writeNamedString("name", p.getDescription());
		if (includeTimes) {
			writer.writeNamedLong("time", convertTime(p.getTime()));
		}
		writer.writeNamedLong("count", p.getCount());
		if (!isHierarchical() || (p.getServerDescription() != null && !p.getServerDescription().isEmpty() && !p.getServerDescription().equals("<null>"))) {
			writer.writeNamedString("server", p.getServerDescription());
		}
		// With writeVm false, both the vm field and the associated payloads are skipped.
		// Associated payloads are written with writeVm true, so they always carry their own vm
		// data.
		if (writeVm) {
			if (p instanceof VmPayload) {
				String vm = ((VmPayload)p).getVmName();
				if (!isHierarchical() || (vm != null && !vm.isEmpty())) {
					writer.writeNamedString("vm", vm);
				}
			}
			if (isHierarchical() && p instanceof GroupPayload) {
				GroupPayload gp = (GroupPayload) p;
				if (gp.getAssociatedPayloads() != null && !gp.getAssociatedPayloads().isEmpty()) {
					// Payloads under each key keep their insertion order here and are not passed
					// through sortList, unlike in writeTree.
					Multimap<String, Payload> mp = ArrayListMultimap.create();
					for (Payload c : gp.getAssociatedPayloads()) {
						TorrenexProbe probe = TorrenexProbe.getByType(c.getType());
						// A known probe type maps to its lower-cased enum name; an unknown type
						// such as 7 maps to "custom7".
						String key = probe == null ? ("custom" + c.getType()) : probe.name().toLowerCase();
						mp.put(key, c);
					}
					writer.beginNamedObject("associated");
					for (Map.Entry<String, Collection<Payload>> entry : mp.asMap().entrySet()) {
						writer.beginNamedArray(entry.getKey());
						for (Payload c : entry.getValue()) {
							writePayload(c, true);
						}
						writer.endArray();
					}
					writer.endObject();
				}
			}
		}
		writer.endObject();
	}

	/**
	 * mergeSubTrees is passed on as writeVm for every payload of every node, so false drops vm and
	 * associated data from the whole tree.
	 */
	public void writeTree(final TransactionTree root, final boolean mergeSubTrees) {
		root.visit(isSorted(), new TreeNode.Visitor() {

			public boolean writeNode(TransactionTree node) throws Exception {
				// The root writes no object of its own, only its "children" array, so the caller
				// must have opened the enclosing named object or array.
				if (node != root) {
					writer.beginObject();
					writer.writeNamedString("name", node.getName());
					if (includeTimes) {
						writer.writeNamedLong("time", convertTime(node.getTime()));
					}
					writer.writeNamedLong("count", node.getCount());
					TransactionType type = node.getTransactionType();
					if (type != null) {
						writer.writeNamedString("type", type.name().toLowerCase());
					}
					// Hierarchical output omits policy for NORMAL nodes and adds the error text
					// only for ERROR; flat output always writes the verbose policy string.
					if (isHierarchical()) {
						PolicyType policyType = node.getPolicyType();
						if (policyType != PolicyType.NORMAL) {
							writer.writeNamedString("policy", policyType.toString().toLowerCase());
							if (policyType == PolicyType.ERROR) {
								writer.writeNamedString("error", node.getPolicyTypeString());
							}
						}
					} else {
						writer.writeNamedString("policy", node.getVerbosePolicyType(true));
					}
					
					if (node.getPayloadCount() > 0) {
						// A TreeMap makes the probe keys appear in alphabetical order; payloads
						// within each key are ordered by sortList.
						Map<String, List<Payload>> mp = Maps.newTreeMap();
						for (Payload p : node.getPayloads()) {
							TorrenexProbe probe = TorrenexProbe.getByType(p.getType());
							String key = probe == null ? ("custom" + p.getType()) : probe.name().toLowerCase();
							List<Payload> val = mp.get(key);
							if (val == null) {
								val = new ArrayList<Payload>();
								mp.put(key, val);
							}
							val.add(p);
						}
						writer.beginNamedObject("payload");
						for (Map.Entry<String, List<Payload>> entry : mp.entrySet()) {
							writer.beginNamedArray(entry.getKey());
							List<Payload> val = entry.getValue();
							for (Payload p : sortList(val)) {
								writePayload(p, mergeSubTrees);
							}
							writer.endArray();
						}
						writer.endObject();
					}
				}
				// This array is closed in writeNodeEnd, which checks the same child count, so the
				// count must not change between pre- and post-visit.
				if (node.getChildCount() > 0) {
					writer.beginNamedArray("children");
				}
				// Always returns true; preVisit hands this result back to the tree visit.
				return true;
			}

			// Closes in the reverse order of writeNode: first the children array, then the node
			// object.
			public void writeNodeEnd(TransactionTree node) throws Exception {
				if (node.getChildCount() > 0) {
					writer.endArray();
				}
				if (node != root) {
					writer.endObject();
				}
			}

			@Override
			public void postVisit(TreeNode node) throws Exception {
				writeNodeEnd((TransactionTree)node);
				
			}

			@Override
			public boolean preVisit(TreeNode node) throws Exception {
				return writeNode((TransactionTree)node);
			}
		});
	}

}
