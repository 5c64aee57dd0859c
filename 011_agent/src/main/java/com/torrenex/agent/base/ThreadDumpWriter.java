/*
 * Writes a snapshot of all threads by walking the JDK's internal thread-container tree through
 * reflection. The stream is a sequence of tagged records ended by TAG_END: TAG_STRING definitions,
 * TAG_NODE records for containers, and TAG_THREAD records with stack frames given as string ids.
 * String and node ids are defined once per writer instance and are always written before the
 * records that reference them. write drives writeContainer recursively. writeNode lazily emits a
 * container's node before its first thread or child, and writeThread emits string definitions
 * before the thread record.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.probe2.ProbeEntry;
import com.torrenex.agent.base.events.buffer.ProbeLogger;
import com.torrenex.agent.base.util.RotatingFile;
import com.torrenex.agent.base.util.reflect.Reflect;
import com.torrenex.agent.common.collections.IdMap;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;

class ThreadDumpWriter {
	private static final Method rootContainerMethod;
	private static final Method threadsMethod;
	private static final Method childrenMethod;
	private static final Method nameMethod;

	static {
		// Each lookup failure is logged and leaves that method and all later ones null.
		// isSupported therefore reports whether all four were resolved.
		Method root = null;
		Method threads = null;
		Method children = null;
		Method name = null;
		try {
			Class<?> c = Class.forName("jdk.internal.vm.ThreadContainers");

			root = Reflect.findMethodHierarchy(c, "root", new Class[0]).value;

			c = Class.forName("jdk.internal.vm.ThreadContainer");
			threads = Reflect.findMethodHierarchy(c, "threads", new Class[0]).value;
			children = Reflect.findMethodHierarchy(c, "children", new Class[0]).value;
			name = Reflect.findMethodHierarchy(c, "name", new Class[0]).value;
		} catch (Throwable t) {
			ProbeLogger.logThrowable(t);
		}
		rootContainerMethod = root;
		threadsMethod = threads;
		childrenMethod = children;
		nameMethod = name;
	}


	public static boolean isSupported() {
		return rootContainerMethod != null && threadsMethod != null && childrenMethod != null && nameMethod != null;
	}

	private final File file;
	private final boolean append;

	/**
	 * Holds per-writer state, so a reused writer does not redefine strings or nodes it has already
	 * written.
	 */
	private final IdMap<String> stringIds = new IdMap<String>();
	private final IdMap<NodeKey> nodeIds = new IdMap<NodeKey>();
	/**
	 * Starts at 1 because writeNode treats id 0 as not yet assigned.
	 */
	private int nextNodeId = 1;

	public ThreadDumpWriter(String file, boolean append) {
		this.file = new File(file);
		this.append = append;
	}

	/**
	 * Returns the file length after a successful write, or 0 on any failure.
	 */
	public long write() {
		// In append mode the previous length is remembered so that a failed write can be cut back
		// off. Without append the file is truncated to 0 on failure.
		long oldLength = append ? file.length() : 0;
		try (
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new RotatingFile(file, append)));
		) {
			Object container = rootContainerMethod.invoke(null);
			if (container != null) {
				writeContainer(out, container, 0);
			}
			out.writeByte(StringIo.TAG_END);
			out.close();
		} catch (Exception e) {
			// Any exception, including the NullPointerException when the reflective methods are
			// missing, truncates the file to its old length so no partial dump remains.
			try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
				raf.setLength(oldLength);
			} catch (Exception e2) {
				ProbeLogger.logThrowable(e2);
			}
			ProbeLogger.logThrowable(e);
			return 0;
		}
		return file.length();
	}

	/**
	 * Requires a runtime with Thread.isVirtual and Thread.threadId. Platform threads whose name
	 * starts with "_jprofiler" are left out entirely, while virtual threads are always written.
	 */
	private void writeThread(DataOutputStream out, Thread thread, int nodeId) throws IOException {
		boolean isVirtual = thread.isVirtual();
		String threadName = thread.getName();
		if (isVirtual || !threadName.startsWith("_jprofiler")) {
			// The stack trace is taken once and used for both passes, so every id referenced in
			// the second pass was defined in the first.
			StackTraceElement[] stackTrace = thread.getStackTrace();
			for (StackTraceElement e : stackTrace) {
				String className = e.getClassName();
				String methodName = e.getMethodName();
				writeString(out, className);
				writeString(out, methodName);
			}
			// The state byte is the ordinal of Thread.State, and the thread's node id links it to
			// its container's TAG_NODE record.
			out.writeByte(StringIo.TAG_THREAD);
			out.writeInt(nodeId);
			out.writeLong(thread.threadId());
			ProbeEntry.writeString(out, threadName, true);
			out.writeByte(thread.getState().ordinal());
			out.writeBoolean(isVirtual);
			// Only platform threads carry a thread group field. A null group is written as an
			// absent string.
			if (!isVirtual) {
				ThreadGroup group = thread.getThreadGroup();
				StringIo.writeNullableString(out, group == null ? null : group.getName());
			}
			out.writeInt(stackTrace.length);
			for (StackTraceElement e : stackTrace) {
				String className = e.getClassName();
				String methodName = e.getMethodName();
				writeStringRef(out, className);
				writeStringRef(out, methodName);
				out.writeInt(e.getLineNumber());
			}
		}
	}

	/**
	 * Assigns ids 1, 2, 3… in order of first appearance, and a getInt result of 0 is taken to mean
	 * unknown. For example, the first new name gets id 1 and the third distinct string gets id 3.
	 * Null strings get no definition and are later referenced as 0.
	 */
	private void writeString(DataOutputStream out, String s) throws IOException {
		if (s != null) {
			int id = stringIds.getInt(s);
			if (id == 0) {
				id = stringIds.size() + 1;
				stringIds.put(s, id);
				out.writeByte(StringIo.TAG_STRING);
				out.writeInt(id);
				ProbeEntry.writeString(out, s, true);
			}
		}
	}

	/**
	 * Expects writeString to have already defined the string in this writer. Null is written as 0.
	 */
	private void writeStringRef(DataOutputStream out, String s) throws IOException {
		out.writeInt(s == null ? 0 : stringIds.getInt(s));
	}

	/**
	 * nodeId starts at 0 for each container and is resolved only on the first thread or child. A
	 * container with neither produces no TAG_NODE record.
	 */
	private void writeContainer(DataOutputStream out, Object container, int level) throws InvocationTargetException, IllegalAccessException, IOException {
		int nodeId = 0;
		Stream<Thread> threads = (Stream<Thread>) threadsMethod.invoke(container);
		if (threads != null) {
			for (Iterator<Thread> it = threads.iterator(); it.hasNext(); ) {
				Thread thread = it.next();
				nodeId = writeNode(out, container, level, thread, nodeId);
				writeThread(out, thread, nodeId);
			}
		}
		Stream<Object> children = (Stream<Object>) childrenMethod.invoke(container);
		if (children != null) {
			for (Iterator<Object> it = children.iterator(); it.hasNext(); ) {
				Object child = it.next();
				// This writes the current container's node, not the child's, so the parent's node
				// precedes any records of its descendants.
				nodeId = writeNode(out, container, level, null, nodeId);
				writeContainer(out, child, level + 1);
			}
		}
	}

	/**
	 * Does nothing if nodeId is already resolved for this container.
	 */
	private int writeNode(DataOutputStream out, Object container, int level, Thread thread, int nodeId) throws InvocationTargetException, IllegalAccessException, IOException {
		if (nodeId == 0) {
			String name = (String) nameMethod.invoke(container);
			if (name != null && !name.isEmpty()) {
				// Strips everything from the first '@' for containers deeper than level 1, for
				// child-container entries, and for virtual threads. For example,
				// "ForkJoinPool-1@3a4b" becomes "ForkJoinPool-1". Platform threads at levels 0 and
				// 1 keep the full name.
				if (level > 1 || thread == null || thread.isVirtual()) {
					int pos = name.indexOf('@');
					if (pos > -1) {
						name = name.substring(0, pos);
					}
				}
			}
			// Nodes are keyed by depth and stripped name, so containers at the same depth whose
			// names differ only after '@' share one node id.
			NodeKey key = new NodeKey(level, name);
			nodeId = nodeIds.getInt(key);
			if (nodeId == 0) {
				nodeId = nextNodeId++;
				nodeIds.put(key, nodeId);
				out.writeByte(StringIo.TAG_NODE);
				out.writeInt(nodeId);
				out.writeInt(level);
				StringIo.writeNullableString(out, name);
			}
		}
		return nodeId;
	}

	/**
	 * Equality uses depth and name, and a null name is allowed through Objects.equals and
	 * Objects.hashCode.
	 */
	static class NodeKey {
		final int depth;
		final String name;

		NodeKey(int depth, String name) {
			this.depth = depth;
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			NodeKey other = (NodeKey) o;
			return depth == other.depth && Objects.equals(name, other.name);
		}

		@Override
		public int hashCode() {
			return 31 * depth + Objects.hashCode(name);
		}
	}
}
