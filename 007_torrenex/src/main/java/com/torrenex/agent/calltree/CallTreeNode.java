/*
 * Represents one method frame of a sampled call tree, identified by class name, method name and
 * line, with an accumulated time and optional call-site ids. Time added through addTime flows up
 * to every ancestor, so a node's time covers its subtree, and getSelfTime subtracts the children
 * back out. read and write serialize a subtree by emitting one shared name table at the outermost
 * call and then integer indexes per node, passing the table to nested calls through a context
 * attribute. aggregate turns the tree into an inverted view that groups self time by method and
 * hangs the callers beneath each one, and CallTreePrinter renders nodes as text.
 */
package com.torrenex.agent.calltree;

import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.tree.TreePrinter;
import com.torrenex.agent.util.Comparables;
import com.torrenex.agent.util.collections.longs.LongArrayList;
import com.torrenex.agent.util.collections.longs.LongList;
import com.torrenex.agent.util.collections.longs.LongLists;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Node of a call tree describing the call behavior of a single method.
 */
public class CallTreeNode extends TreeNode {

	/**
	 * Each marker starts with a dot, and aggregate skips nodes whose class name starts with a dot.
	 */
	public static final String POLICY_DETECTION = ".policy_detection";
	public static final String FILTERED = ".filtered";
	public static final String BELOW = ".below";
	public static final String REMOTE_VM = ".remote_vm";

	private String className;
	private String methodName;
	private int line;

	/**
	 * Accumulated time for this node, kept inclusive of descendants by addTime; the printer
	 * divides it by 1,000,000 to show milliseconds.
	 */
	private long time;

	/**
	 * Allocated lazily by addCallSite or read; null means no call sites, and getCallSites hides
	 * that behind the shared empty list.
	 */
	private LongArrayList callSites;
	
	/**
	 * Both ids are written in base 36, so classId 35 and methodId 36 give "z:10".
	 */
	public static String encodeKey(long classId, long methodId) {
		return Long.toString(classId, 36) + ":" + Long.toString(methodId, 36);
	}
	
	public static String encodeNameKey(String className, long methodId) {
		return className + ":" + Long.toString(methodId, 36);
	}
	
	public CallTreeNode() {

	}
	
	public CallTreeNode(CallTreeNode parent, String className, String methodName, int line) {
		super(parent);
		this.className = className;
		this.methodName = methodName;
		this.line = line;
	}
	
	public CallTreeNode setValues(String className, String methodName, int line) {
		this.className = className;
		this.methodName = methodName;
		this.line = line;
		return this;
	}
	
	/**
	 * Adds t here and then recursively to each ancestor up to the root, so every parent's time
	 * includes all descendant time; use addLocalTime to change only this node.
	 */
	public void addTime(final long t) {
		addLocalTime(t);
		if (getParent() != null) {
			((CallTreeNode) getParent()).addTime(t);
		}
	}
	
	protected CallTreeNode newChild(CallTreeNode parent) {
		if (parent == null) {
			return new CallTreeNode(this, null, null, 0);
		}
		return new CallTreeNode(this, parent.getClassName(), parent.getMethodName(), parent.getLine());
	}
	
	public static class CallTreePrinter extends TreePrinter {
		public CallTreePrinter(Appendable appendable) {
			super(appendable);
		}

		/**
		 * Adds one extra line only when the node has call sites; otherwise falls back to the base
		 * printer's lines.
		 */
		protected List<String> callSiteLines(CallTreeNode node) {
			if (node.getCallSites().size() > 0)
				return Collections.singletonList("call sites: " + node.getCallSites());
			return super.getAdditionalLines(node);
		}
		
		protected void appendNodeLabel(Appendable appendable, CallTreeNode n)
				throws IOException {
			if (n.getClassName() == null) {
				appendable.append("root: ");
			} else {
				appendable.append(n.getClassName())
				.append(".")
				.append(n.getMethodName())
				.append(" (")
				.append(String.valueOf(n.getLine()))
				.append("): ");
			}
			// Integer division by one million truncates, so a time of 2,500,000 prints as "2 ms".
			appendable.append(String.valueOf(n.getTime() / 1000 / 1000)).append(" ms");
		}

		@Override
		protected void appendInfo(Appendable appendable, TreeNode cn)
				throws IOException {
			appendNodeLabel(appendable, (CallTreeNode) cn);
		}
		
		@Override
		protected List getAdditionalLines(TreeNode _cn) {
			return callSiteLines((CallTreeNode) _cn);
		}

	}

	@Override
	public void read(SerializationContext context, DataInputStream in) throws IOException {
		// Only the outermost read finds no table in the context; it reads the name table from the
		// stream and publishes it so any nested read on the same context reuses it instead of
		// expecting another table.
		boolean createdPayloadLookupMap = context.getAttribute("payloadLookupMap") == null;
		if (createdPayloadLookupMap)
			context.setAttribute("payloadLookupMap", readNameTable(in));
		try {
			HashIntMap<String> payloadLookupMap = (HashIntMap<String>) context.getAttribute("payloadLookupMap");
			// Names arrive as indexes into the table; the writer emits 0 for a null name and never
			// assigns 0 to a real name.
			className = payloadLookupMap.get(in.readInt());
			methodName = payloadLookupMap.get(in.readInt());
			line = in.readInt();
			time = in.readLong();
			int sites = in.readInt();
			// With no sites the list stays null, matching a node that never had call sites.
			if (sites > 0) {
				callSites = new LongArrayList(sites);
				for (int i = 0; i < sites; i++)
					callSites.add(in.readLong());
			}
			super.read(context, in);
		} finally {
			// Only the call that installed the table removes it, even when reading fails, so a
			// later top-level read starts fresh.
			if (createdPayloadLookupMap)
				context.setAttribute("payloadLookupMap", null);
		}
	}

	@Override
	public void write(SerializationContext context, final DataOutputStream out) throws IOException {
		// Mirror of read: the outermost write walks the whole subtree once to assign indexes and
		// writes the table ahead of any node data.
		boolean createdPayloadLookupMap = context.getAttribute("payloadLookupMap") == null;
		if (createdPayloadLookupMap)
			context.setAttribute("payloadLookupMap", writeNameTable(out));
		try {
			Map<String, Integer> payloadLookupMap = (Map<String, Integer>) context.getAttribute("payloadLookupMap");
			
			// A null name is written as 0; a non-null name has to be in the table, which the
			// outermost write collected from its whole subtree.
			out.writeInt(className == null ? 0 : payloadLookupMap.get(className));
			out.writeInt(methodName == null ? 0 : payloadLookupMap.get(methodName));
			out.writeInt(line);
			out.writeLong(time);
			LongList cs = getCallSites();
			out.writeInt(cs.size());
			for (int i = 0; i < cs.size(); i++)
				out.writeLong(cs.get(i));
			super.write(context, out);
		} finally {
			if (createdPayloadLookupMap)
				context.setAttribute("payloadLookupMap", null);
		}
	}
	
	/**
	 * Indexes start at 1 in pre-order of first appearance, with class and method names sharing one
	 * numbering; a null root followed by A.run and then B.run gives A=1, run=2, B=3.
	 */
	private Map<String, Integer> writeNameTable(final DataOutputStream out) throws IOException {
		final Map names = new HashMap<String, Integer>();
		this.visit(new TreeNode.Visitor() {
			int nextIndex = 1;
			@Override
			public boolean preVisit(TreeNode _node) throws Exception {
				CallTreeNode node = (CallTreeNode) _node;
				if (node.getClassName() != null) {
					if (!names.containsKey(node.getClassName()))
						names.put(node.getClassName(), nextIndex++);
				}
				if (node.getMethodName() != null) {
					if (!names.containsKey(node.getMethodName()))
						names.put(node.getMethodName(), nextIndex++);
				}
				return true;
			}
			@Override
			public void postVisit(TreeNode _node) throws Exception {
				finishNode((CallTreeNode) _node);
			}
			public void finishNode(CallTreeNode callTreeNode) throws Exception {
			}
		});
		out.writeInt(names.size());
		for (Object entry : names.entrySet()) {
			out.writeInt(((Map.Entry<String, Integer>) entry).getValue());
			// writeUTF rejects encodings over 65535 bytes; cutting to 10000 chars keeps even
			// three-byte characters within that limit, and the reader then sees the shortened
			// name.
			if (((Map.Entry<String, Integer>) entry).getKey().length() > 10000) {
				out.writeUTF(((Map.Entry<String, Integer>) entry).getKey().substring(0, 10000));
			} else {
				out.writeUTF(((Map.Entry<String, Integer>) entry).getKey());
			}
		}
		return names;
	}

	private HashIntMap<String> readNameTable(DataInputStream in) throws IOException {
		HashIntMap<String> nameTable = new HashIntMap<String>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			nameTable.put(in.readInt(), in.readUTF());
		}
		return nameTable;
	}

	public LongList getCallSites() {
		return callSites == null ? LongLists.EMPTY : callSites;
	}

	void addCallSite(long id) {
		if (callSites == null)
			callSites = new LongArrayList();
		callSites.add(id);
	}
	
	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}
	
	public int getLine() {
		return line;
	}
	
	public long getTime() {
		return time;
	}
	
	public void addLocalTime(long t) {
		time += t;
	}
	
	@Override
	public boolean isAvailable(SerializationContext context) {
		return true;
	}
	
	/**
	 * Identity is class, method and line only; time and call sites are ignored, which lets nodes
	 * serve as their own keys in the children map and lets a probe node find a stored one.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CallTreeNode)) return false;

		CallTreeNode that = (CallTreeNode) o;

		if (line != that.line) return false;
		if (className != null ? !className.equals(that.className) : that.className != null) return false;
		if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = className != null ? className.hashCode() : 0;
		result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
		result = 31 * result + line;
		return result;
	}
	
	/**
	 * Moves src's children under this node; when an equal but distinct child already exists, its
	 * time is added locally (ancestors are not updated) and the grandchildren are merged
	 * recursively, otherwise the child object itself is reparented here. src's own children map is
	 * left untouched.
	 */
	public void mergeChildren(CallTreeNode src) {
		if (src.children == null)
			return;
		if (children == null) {
			children = new HashMap<CallTreeNode, TreeNode>();
		}
		for (Object _child : src.children.keySet()) {
			CallTreeNode child = (CallTreeNode) _child;
			CallTreeNode existing = (CallTreeNode) children.get(child);
			if (existing != null && existing != child) {
				existing.addLocalTime(child.getTime());
				existing.mergeChildren(child);
				continue;
			}
			child.setParent(this);
			children.put(child, child);
		}
	}

	public void setTime(long t) {
		time = t;
	}

	/**
	 * Subtracts the children's inclusive times from this node's inclusive time; 100 with children
	 * of 30 and 50 leaves 20.
	 */
	public long getSelfTime() {
		long selfTime = time;
		if (children != null) {
			for (CallTreeNode child : (Set<CallTreeNode>) children.keySet()) {
				selfTime -= child.getTime();
			}
		}
		
		return selfTime;
	}

	/**
	 * Its constructor is reachable only from CallTreeNode, where aggregate uses it as the root of
	 * its result.
	 */
	public static class RootNode extends CallTreeNode {
		private RootNode() {}

		@Override
		protected TreeNode createChildInt(TreeNode parent) {
			return super.newChild((CallTreeNode) parent);
		}

		@Override
		public int compareTo(Object o) {
			return super.compareNode((CallTreeNode) o);
		}
	}

	/**
	 * Builds an inverted tree: under a fresh root there is one node per class and method (line -1)
	 * holding the summed self time of all its occurrences, and beneath it the chain of callers,
	 * each level carrying the same self time. Only nodes below this one whose class name does not
	 * start with a dot and whose self time is positive contribute, though every node still joins
	 * the caller path.
	 */
	public CallTreeNode aggregate() {
		final RootNode result = new RootNode();
		final Map<CallTreeNode, CallTreeNode> outerResultNodes = new HashMap<CallTreeNode, CallTreeNode>();
		final Deque<CallTreeNode> path = new ArrayDeque<CallTreeNode>();
		
		visit(new TreeNode.Visitor() {
			// Reusable probe whose fields are overwritten before each lookup; since equality
			// depends only on class, method and line, it matches stored nodes.
			private CallTreeNode sentinel = new CallTreeNode();

			public boolean visitNode(final CallTreeNode node) throws Exception {
				if (node != CallTreeNode.this) {
					long selfTime = node.getSelfTime();
					if (node.getClassName() != null && !node.getClassName().startsWith(".") && selfTime > 0) {
						// outerResultNodes indexes the top-level nodes by class and method with
						// line -1.
						CallTreeNode outerResultNode = outerResultNodes.get(sentinel.setValues(node.getClassName(), node.getMethodName(), -1));
						if (outerResultNode == null) {
							outerResultNode = (CallTreeNode) result.getOrCreateChild(sentinel);
							outerResultNodes.put(outerResultNode, outerResultNode);
						}
						outerResultNode.addLocalTime(selfTime);
						int line = node.getLine();
						CallTreeNode currentNode = outerResultNode;
						for (CallTreeNode node0 : path) {
							currentNode = (CallTreeNode) currentNode.getOrCreateChild(sentinel.setValues(node0.getClassName(), node0.getMethodName(), line));
							currentNode.addLocalTime(selfTime);
							line = node0.getLine();
						}
					}
					// Pushed after processing so path holds only ancestors, and pushed even for
					// skipped nodes so caller chains stay complete; leaveNode pops it on the way
					// back.
					path.push(node);
				}
				return true;
			}
			
			public void leaveNode(CallTreeNode root) throws Exception {
				if (root != CallTreeNode.this) {
					path.pop();
				}
			}

			@Override
			public void postVisit(TreeNode _node) throws Exception {
				leaveNode((CallTreeNode) _node);
			}

			@Override
			public boolean preVisit(TreeNode _node) throws Exception {
				return visitNode((CallTreeNode) _node);
			}
		});
		
		return result;
	}
	
	/**
	 * Orders by class name, then method name, then line, matching the fields equals compares.
	 */
	public int compareNode(CallTreeNode that) {
		int r;
		r = Comparables.compare(className, that.className);
		if (r == 0) {
			r = Comparables.compare(methodName, that.methodName);
			if (r == 0) {
				r = line - that.line;
			}
		}
		return r;
	}
	
	@Override
	public int compareTo(Object that) {
		return compareNode((CallTreeNode) that);
	}

	@Override
	protected TreeNode createChildInt(TreeNode parent) {
		return newChild((CallTreeNode) parent);
	}
	
	/**
	 * Renders the whole subtree, one label per node, through CallTreePrinter.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		visit(new CallTreePrinter(sb));
		return sb.toString();
	}

}
