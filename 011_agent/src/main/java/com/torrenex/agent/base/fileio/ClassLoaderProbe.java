/*
 * Records class loads as call-tree nodes and events, and also tracks values handed to its event
 * creator so that their removal can be recorded. recordClassLoad builds a ClassLoaderEntry for
 * each loaded class and records it through contextImpl, but only while the context is active.
 * Values passed to the open event creator are stored with their EventId in a synchronized
 * ReferenceMap. When the map removes one, RemovalListener records an event for that id.
 * Configuration and recording changes are mirrored to the agent's class-probe recording switch.
 */
package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.EventId;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.ReferenceMap;

import java.util.Collections;
import java.util.Map;

public class ClassLoaderProbe extends AbstractProbe {
	public static final String CLASS_LOADS_LABEL = "Class loads";
	public static final String RECORDED_LOADERS_LABEL = "Recorded Class Loaders";
	public static final String CLASS_LABEL = "Class";
	public static final String CLASS_LOAD_LABEL = "Class load";
	public static final String COLLECTED_LABEL = "Collected";
	/**
	 * Eagerly created shared instance returned by getInstance.
	 */
	private static ClassLoaderProbe INSTANCE = new ClassLoaderProbe();

	public static ClassLoaderProbe getInstance() {
		return INSTANCE;
	}

	private Map<Object, EventId> entries;

	public ClassLoaderProbe() {
		super(true);
		// The synchronized wrapper puts the put in the event creator and the lookup in
		// expungeStaleEntries behind one lock. Removals from the ReferenceMap are reported to
		// RemovalListener.
		this.entries = Collections.synchronizedMap(new ReferenceMap<Object, EventId>().withRemovalListener(new RemovalListener()));

	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[]{

		};
	}

	@Override
	public ProbeDescriptor getMetaData() {
		ProbeDescriptor metaData = ProbeDescriptor.create("ClassLoader")
				.setDisplayName("classloader")
				.setHotspot(true)
				.setCached(true)
				.setLegacy(true)
				.setControlObject(true);
		metaData.setLazy(false).setRestricted(true);
		metaData.setCumulative(true).setMonotonic(true).setThreadSafe(true);
		metaData.setSettingsSubtitle(COLLECTED_LABEL);
		// The single key sits at index 0, which is what classIndex {0} below points at, so both
		// the counter and the Class tag refer to class-load events.
		metaData.addKeys(new String[]{CLASS_LOAD_LABEL});
		int[] classIndex = {0};
		metaData.addIndexedCounter(CLASS_LOADS_LABEL, classIndex, "cl", false);
		metaData.addStringDescriptor(RECORDED_LOADERS_LABEL, "cl");
		metaData.addTag(CLASS_LABEL, classIndex);
		return metaData;
	}

	/**
	 * Called when a class is loaded by a classloader.
	 */
	public void recordClassLoad(Class clazz, ClassLoader loader) {
		if (contextImpl.isActive()) {
			String name = clazz.getName();
			// Names containing '/' are skipped; the JVM gives such names to hidden classes, for
			// example lambda proxies.
			if (name.indexOf('/') == -1) {
				ClassLoaderEntry entry = new ClassLoaderEntry(contextImpl, name);
				ProbeRegistry.exitSite(contextImpl, entry).reset();
				ThreadContext context = ThreadContext.currentContext();
				// Kind 0 matches the single key index declared in getMetaData, and the loader is
				// passed along with the entry.
				RecordEvent event = contextImpl.recordNodeWithKind(context, entry, 0, loader);
				contextImpl.record(context, event);
				contextImpl.recordNode(context, entry);
			}
		}
	}

	@Override
	public EventRecorder.EventCreator getOpenEventCreator() {
		return new EventRecorder.EventCreator() {
			@Override
			public RecordEvent create(Object value, EventId valueId) {
				// The event is named after the value's runtime class. The value is kept under its
				// id so that RemovalListener can record a second event for the same id once the
				// map drops it.
				RecordEvent event = contextImpl.createEvent(value.getClass().getName(), valueId);
				entries.put(value, valueId);
				return event;
			}
		};
	}

	@Override
	public void setConfiguration(ClassNames config, ProbeState from, boolean ignoreCase) {
		super.setConfiguration(config, from, ignoreCase);
		// DISABLED turns agent-side recording off, while ENABLED turns it on only when this probe
		// is currently recording. Any other state leaves the agent setting as it is.
		if (from == ProbeState.DISABLED) {
			Agent.setClassProbeRecording(false);
		} else if (from == ProbeState.ENABLED && this.recording) {
			Agent.setClassProbeRecording(true);
		}
	}

	@Override
	public void setRecording(boolean flag, boolean firstTime, boolean reset) {
		super.setRecording(flag, firstTime, reset);
		// The agent switch follows the flag only while the probe is enabled, so a disabled probe
		// does not turn agent recording on from here.
		if (enabled) {
			Agent.setClassProbeRecording(flag);
		}
	}

	@Override
	public void expungeStaleEntries() {
		super.expungeStaleEntries();
		this.entries.containsKey(null);
	}

	private class RemovalListener implements ReferenceMap.Listener<EventId> {
		@Override
		public void onRemove(EventId anEventId) {
			if (contextImpl.isActive()) {
				// The cast picks the record overload that takes a backend, and the event is built
				// from the removed id alone.
				contextImpl.record((ProbeBackend) null, contextImpl.recordEvent(anEventId));
			}
		}
	}

	private static class ClassLoaderEntry extends MetricsNode {
		public ClassLoaderEntry(ProbeContext context, String name) {
			super(context, name);
		}

		@Override
		public int getTypeCode() {
			return -5;
		}
	}
}
