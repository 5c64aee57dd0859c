package com.torrenex.agent.base.jmx;

import java.lang.ref.WeakReference;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * An MBean server of the registry. The server is held weakly, so that a server that the application drops
 * leaves the registry; it tells through the registration notifications of its delegate whether MBeans came
 * or went since its names were last collected.
 */
public class MBeanServerEntry implements NotificationListener {

	private final int id;
	private final WeakReference<MBeanServer> server;
	private final boolean notifications;
	private volatile boolean changed;

	public MBeanServerEntry(int id, MBeanServer server) {
		this.id = id;
		this.server = new WeakReference<MBeanServer>(server);
		boolean listening = false;
		try {
			server.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, this, null, null);
			listening = true;
		} catch (Throwable t) {
			// without notifications the names are collected only when the registry changes
			MBeanRegistry.getLogger().logError(t);
		}
		notifications = listening;
	}

	/**
	 * Null once the server has been collected.
	 */
	public MBeanServer getServer() {
		return server.get();
	}

	public void collectNames(Set<String> names) {
		changed = false;
		MBeanServer s = getServer();
		if (s != null) {
			for (ObjectName name : s.queryNames(null, null)) {
				names.add(name.toString());
			}
		}
	}

	public boolean hasNotifications() {
		return notifications;
	}

	public boolean hasChanged() {
		return changed;
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		if (notification instanceof MBeanServerNotification) {
			changed = true;
			if (MBeanRegistry.getLogger().isDebugEnabled()) {
				MBeanRegistry.getLogger().logInfo("server " + id + ": " + notification.getType() + " "
						+ ((MBeanServerNotification) notification).getMBeanName());
			}
		}
	}
}
