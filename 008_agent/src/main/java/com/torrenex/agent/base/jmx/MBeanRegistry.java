/*
 * Tracks the MBean servers found in this JVM and turns them into snapshots of registered names,
 * with helpers that read, write and invoke MBean members. Servers sit in a static map keyed by ids
 * that only grow, so iteration follows ascending id order; the map, the id counter and the changed
 * flag are used under the class lock of the synchronized methods. register or registerAll must run
 * before snapshot has anything to report, and snapshot rebuilds only when the flag or some server
 * entry signals a change, otherwise returning the shared empty snapshot.
 */
package com.torrenex.agent.base.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanRegistry {
	/**
	 * Whether JMX is fully available (and the Java version is not 1.5)
	 */
	public static final boolean supported = isJmxAvailable() && !System.getProperty("java.version").startsWith("1.5");

	/**
	 * Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
	 * the default logger uses it as its debug switch.
	 */
	private static final boolean notificationDebug = Boolean.getBoolean("jprofiler.mbeanNotificationDebug");

	/**
	 * Shared result for "nothing new" and for unsupported JMX; its false fresh flag sets it apart
	 * from a rebuilt snapshot.
	 */
	private static final Snapshot EMPTY = new Snapshot(Collections.<String> emptySet(), false, false);

	/**
	 * Keyed by server id; a TreeMap keeps iteration in ascending id order, which findServer and
	 * getServers follow.
	 */
	private static SortedMap<Integer, MBeanServerEntry> servers = new TreeMap<>();
	/**
	 * Only ever incremented, so an id is never reused after its entry is dropped.
	 */
	private static int nextServerId = 1;
	/**
	 * Starts true so the first snapshot call builds a full name set.
	 */
	private static boolean changed = true;

	// Default logger that prints to System.err
	private static volatile Logger logger = new Logger() {
		public void logInfo(String message) {
			System.err.println("JProfiler> " + message);
		}

		public void logError(Throwable throwable) {
			System.err.println("JProfiler> " + throwable.toString());
			throwable.printStackTrace();
		}

		public boolean isDebugEnabled() {
			return notificationDebug;
		}
	};

	public static Logger getLogger() {
		return logger;
	}

	/**
	 * Not synchronized; the field is volatile, so a logger set here is seen by the next call on
	 * any thread.
	 */
	public static void setLogger(Logger logger) {
		MBeanRegistry.logger = logger;
	}

	/**
	 * Returns false rather than failing when the open MBean types cannot be loaded, which leaves
	 * supported false and turns registerAll, register and snapshot into no-ops.
	 */
	private static boolean isJmxAvailable() {
		// Checked by name so that a missing class does not break loading
		try {
			Class.forName("javax.management.openmbean.TabularData");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Registers all MBean servers known to the MBeanServerFactory
	 */
	public static synchronized void registerAll() {
		if (supported) {
			for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
				MBeanRegistry.register(server);
			}
		}
	}

	/**
	 * Adds a server at most once, compared by identity, and the same loop drops entries whose
	 * getServer() has become null. Example: registering A then B gives ids 1 and 2; registering A
	 * again adds nothing; if A's entry later returns null, the next call removes id 1 and a
	 * re-registered A gets id 3. Null servers are ignored.
	 */
	public static synchronized void register(MBeanServer server) {
		if (supported && server != null) {
			boolean newServer = true;
			for (Iterator<MBeanServerEntry> it = servers.values().iterator(); it.hasNext();) {
				MBeanServerEntry server2 = it.next();
				MBeanServer s = server2.getServer();
				// Removed through the iterator so the loop over the map can continue.
				if (s == null) {
					it.remove();
				} else if (s == server) {
					newServer = false;
				}
			}
			if (newServer) {
				// Setting changed makes the next snapshot rebuild even when no entry reports a
				// change.
				servers.put(nextServerId, new MBeanServerEntry(nextServerId, server));
				changed = true;
				nextServerId++;
			}
		}
	}

	public static synchronized Snapshot snapshot() {
		if (supported) {
			if (changed || anyServerChanged()) {
				// Cleared before collecting; a later register or markChanged sets it again for the
				// next call.
				changed = false;
				Set<String> names = new HashSet<String>();
				boolean hasNotify = false;
				for (MBeanServerEntry server : servers.values()) {
					server.collectNames(names);
					// Once one server reports notifications the rest are not asked, but names are
					// still collected from every server.
					if (!hasNotify) {
						hasNotify = server.hasNotifications();
					}
				}
				return new Snapshot(names, true, hasNotify);
			}
		}
		return EMPTY;
	}

	/**
	 * Stops at the first entry that reports a change; callers are expected to hold the class lock,
	 * as snapshot does.
	 */
	protected static boolean anyServerChanged() {
		for (MBeanServerEntry server : servers.values()) {
			if (server.hasChanged()) {
				return true;
			}
		}
		return false;
	}

	public static synchronized void markChanged() {
		changed = true;
	}

	/**
	 * Returns a copy in id order, so callers can iterate without the lock and without seeing later
	 * registrations.
	 */
	public static synchronized List<MBeanServerEntry> getServers() {
		return new ArrayList<MBeanServerEntry>(servers.values());
	}

	public static synchronized boolean hasServers() {
		return !servers.isEmpty();
	}

	/**
	 * Asks each live server in id order and returns the first that has the name registered, or
	 * null when none does.
	 */
	public static synchronized MBeanServer findServer(ObjectName objectName) {
		for (MBeanServerEntry server : servers.values()) {
			MBeanServer s = server.getServer();
			if (s != null && s.isRegistered(objectName)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Builds the JMX signature from the operation's declared parameter types and converts each
	 * argument to its type before invoking. Example: an operation declared (int, java.lang.String)
	 * gives signature ["int", "java.lang.String"], and args[0] and args[1] pass through
	 * ValueConverter.convert with those names; args needs at least as many entries as the
	 * signature.
	 */
	public static Object invokeOperation(ObjectName objectName, MBeanServer server, MBeanOperationInfo operationInfo, Object[] args)
			throws ReflectionException, InstanceNotFoundException, MBeanException, ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException, InstantiationException, IllegalAccessException {
		String[] signature = new String[operationInfo.getSignature().length];
		Object[] params = new Object[operationInfo.getSignature().length];
		for (int i = 0; i < signature.length; i++) {
			signature[i] = operationInfo.getSignature()[i].getType();
			params[i] = ValueConverter.convert(args[i], signature[i]);
		}
		return server.invoke(objectName, operationInfo.getName(), params, signature);
	}

	public static void setAttributeValue(ObjectName objectName, MBeanServer server, MBeanAttributeInfo attributeInfo, Object value)
			throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException,
			AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException, InvalidAttributeValueException {
		// Converts the value to the attribute's declared type name before wrapping it in an
		// Attribute.
		value = ValueConverter.convert(value, attributeInfo.getType());
		server.setAttribute(objectName, new Attribute(attributeInfo.getName(), value));
	}

	/**
	 * Requests every attribute the MBeanInfo lists in one getAttributes call; as the JMX API
	 * defines, the returned list holds only the attributes that could be read.
	 */
	public static AttributeList getAttributeList(ObjectName objectName, MBeanServer server, MBeanInfo mb)
			throws ReflectionException, InstanceNotFoundException {
		MBeanAttributeInfo[] attributeInfos = mb.getAttributes();
		String[] attributeNames = new String[attributeInfos.length];
		for (int i = 0; i < attributeInfos.length; i++) {
			attributeNames[i] = attributeInfos[i].getName();
		}
		return server.getAttributes(objectName, attributeNames);
	}

	public static void initPlatformServer() {
		// Makes sure the platform MBean server is created
		try {
			// The first call creates the platform server; later calls return the same instance.
			ManagementFactory.getPlatformMBeanServer();
		} catch (Throwable t) {
			// Ignore any failure while creating the platform server
		}
	}

	public static interface Logger {
		void logInfo(String message);

		void logError(Throwable throwable);

		boolean isDebugEnabled();
	}

	/**
	 * Holds one snapshot result: the names, whether it was rebuilt, and whether any server
	 * reported notifications.
	 */
	public static class Snapshot {
		private Set<String> names;
		private boolean fresh;
		private boolean hasNotify;

		public Snapshot(Set<String> names, boolean fresh, boolean hasNotify) {
			this.names = names;
			this.fresh = fresh;
			this.hasNotify = hasNotify;
		}

		public boolean isFresh() {
			return fresh;
		}

		public boolean hasNotify() {
			return hasNotify;
		}

		public Set<String> getNames() {
			// Null names come back as an empty set, so callers need no null check.
			return names == null ? Collections.<String> emptySet() : names;
		}
	}
}
