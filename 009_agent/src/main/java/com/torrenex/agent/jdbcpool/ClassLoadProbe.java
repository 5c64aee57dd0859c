/*
 * Records class loads as call-tree nodes and events for a shared probe instance, and turns the
 * agent's class-probe recording flag on or off as configuration and recording settings change.
 * Objects passed to the open-event creator are kept in a synchronized reference map together with
 * their event id. When the map drops an entry, its removal listener records the event for that id.
 * expungeStaleEntries touches the map so that such removals get processed.
 */
package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.EventId;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.util.collections.ReferenceMap;

import java.util.Collections;
import java.util.Map;

public class ClassLoadProbe extends AbstractProbe {

    /**
     * Created when the class is initialized; getInstance always returns this one object, although
     * the public constructor can still make others.
     */
    private static ClassLoadProbe _instance = new ClassLoadProbe();
    
    public static ClassLoadProbe getInstance() {
        return _instance;
    }

    /**
     * Maps each object passed to the open-event creator to its EventId; synchronized because
     * creator puts and expunge lookups can come from different threads, and every removal is
     * reported to ClassLoadListener.
     */
    private Map<Object, EventId> trackedObjects = Collections.synchronizedMap(new ReferenceMap<Object, EventId>().withRemovalListener(new ClassLoadListener()));

    public ClassLoadProbe() {
        super(true);
    }
    
    @Override
    public ProbeDescriptor getMetaData() {
        // Declares one key, "Class load", at index 0, so the counter and tag below refer to event
        // type 0.
        ProbeDescriptor result = 
            ProbeDescriptor.create("ClassLoader").setDisplayName(
                "classloader").setHotspot(true).setCached(true).setLegacy(true).setControlObject(true);
        result.setLazy(false).setRestricted(true);
        result.setCumulative(true).setMonotonic(true).setThreadSafe(true);

        result.setSettingsSubtitle("Collected");
        result.addKeys(new String[] {
            "Class load"
        });
        // Index 0 matches the kind passed to recordNodeWithKind in recordClassLoad, so each class
        // load adds to this counter.
        int[] eventTypeIds = { 0 };
        result.addIndexedCounter("Class loads", eventTypeIds, "cl", false);
        result.addStringDescriptor("Recorded Class Loaders", "cl");
        result.addTag("Class", eventTypeIds);
        return result;
    }
    
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
    	return new InterceptionDefinition[0];
    }

	/**
	 * Does nothing unless the context is active; the node is named after the class, and the event
	 * carries the class loader as its extra value.
	 */
	public void recordClassLoad(Class<?> clazz, ClassLoader classLoader) {
        if (contextImpl.isActive()) {
            ClassLoadEntry e = new ClassLoadEntry(contextImpl, clazz.getName());
            // The exit site is reset before any recording so that this load starts from a clean
            // state.
            ProbeRegistry.exitSite(contextImpl, e).reset();
            ProbeBackend context = ProviderRegistry.getCurrent();
            RecordEvent probeFrame = contextImpl.recordNodeWithKind(context, e, 0, classLoader);
            contextImpl.record(context, probeFrame);
            contextImpl.recordNode(context, e);
        }
	}
    
    @Override
    public EventRecorder.EventCreator getOpenEventCreator() {
        // Names each event after the object's runtime class and registers the object, so that its
        // later removal from the map records the event again through the listener.
        return new EventRecorder.EventCreator() {
            
            @Override
            public RecordEvent create(Object object, EventId trackedObject) {
                RecordEvent result = contextImpl.createEvent(object.getClass().getName(), trackedObject);
                trackedObjects.put(object, trackedObject);
                return result;
            }
        };
    }
    
    @Override
    public void setConfiguration(ClassNames probeState, ProbeState probeMode, boolean reconnect) {
        super.setConfiguration(probeState, probeMode, reconnect);
        // DISABLED always clears the flag; ENABLED sets it only while recording is on; any other
        // mode leaves it as it was.
        if (probeMode == ProbeState.DISABLED) {
        	Agent.setClassProbeRecording(false);
        } else {
            if (probeMode == ProbeState.ENABLED && recording) {
            	Agent.setClassProbeRecording(true);
            }
        }
    }
    
    @Override
    public void setRecording(boolean p_isEnabled, boolean p_isDetailed, boolean p_focusActive) {
        super.setRecording(p_isEnabled, p_isDetailed, p_focusActive);
        // When the probe is not enabled, the agent flag is left unchanged.
        if (enabled) {
            Agent.setClassProbeRecording(p_isEnabled);
        }
    }

    @Override
    public void expungeStaleEntries() {
        super.expungeStaleEntries();
        // touches the map so that stale entries get processed
        trackedObjects.containsKey(null);
    }
    
    /**
     * Records the event for the removed id with a null backend, and only while the context is
     * active.
     */
    private class ClassLoadListener implements ReferenceMap.Listener<EventId> {
        
        public void onRemove(EventId trackedObject) {
            if (contextImpl.isActive()) {
                contextImpl.record((ProbeBackend) null, contextImpl.recordEvent(trackedObject));
            }
        }
    }
    
    private static class ClassLoadEntry extends MetricsNode {

        public ClassLoadEntry(ProbeContext recorder, String name) {
            super(recorder, name);
        }

        /**
         * A fixed type code, distinct from the -19 used by ExceptionProbe's entry.
         */
        @Override
        public int getTypeCode() {
            return -5;
        }
    }

}
